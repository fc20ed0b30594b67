/*
 * Serializable holder for an album's name, cover and video count.
 */
package com.jalriro.tplayer.dto;

import java.io.Serializable;

public class AlbumDTO implements Serializable {

    public String name;

    public String cover;

    public int videoCount;

}
