package com.jalriro.base.core.dto;

/**
 * An entry of CastMediaInfo.features; nothing fills or reads that list.
 */
public class FeatureItem {
}
