/*
 * ActiveAndroid table of network stream URLs with titles and creation times. Static helpers insert
 * a stream, delete one by id, delete all, and list them newest first, each passing its query
 * through DatabaseLock.
 */
package com.jalriro.tplayer.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import app.util.DatabaseLock;

@Table(name = "t_network_stream")
public class NetworkStream extends Model {

    @Column(name = "url")
    public String url;

    @Column(name = "title")
    public String title;

    @Column(name = "createTime")
    public long createTime;

    //清空数据
    public static void clear() {
        // The where clause 1=1 matches every row, so this empties the table.
        DatabaseLock.delete(new Delete().from(NetworkStream.class).where("1=1"));
    }

    //添加播放记录
    public static void addStream(String title, String url) {
        NetworkStream stream = new NetworkStream();
        stream.title = title;
        stream.url = url;
        stream.createTime = System.currentTimeMillis();

        // Nothing checks for an existing URL, so adding the same stream twice produces two rows.
        DatabaseLock.insert(stream);
    }

    //删除记录
    public static void deleteStream(long id) {
        DatabaseLock.delete(new Delete().from(NetworkStream.class).where("id=?", id));
    }

    //播放记录列表
    public static List<NetworkStream> getStreamList() {
        // Orders by the auto-increment id, so the most recently inserted stream comes first;
        // createTime plays no part in the order.
        return DatabaseLock.select(new Select().from(NetworkStream.class).where("1=1").orderBy("id desc"));
    }

}
