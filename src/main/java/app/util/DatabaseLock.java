/*
 * Serialises ActiveAndroid database access behind an exclusive lock on a file in the app's private
 * files directory. Each public operation is a static synchronized method that hands a Supplier to
 * runWithLock. runWithLock opens the lock file, blocks on FileChannel.lock, runs the supplier and
 * then releases the lock and closes the channel. initialize must run first, because it sets
 * lockFile and initialises ActiveAndroid under that same lock.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * 基于文件的数据库锁，FileChannel 文件在一个进程中仅加一次锁的情况下，可以在唯一JVM下保证唯一锁
 */
public final class DatabaseLock {
  private static final String TAG = "h";
  private static File lockFile;

  /**
   * 基于文件加锁
   */
  private static synchronized Object runWithLock(Supplier<Object> supplier) {
    Log.d(TAG, "请求数据库锁==========");
    FileChannel channel = null;
    try {
      channel = new RandomAccessFile(lockFile, "rw").getChannel();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    FileLock lock = null;
    try {
      // Blocks until no other process holds the file lock, and the supplier runs only while the
      // lock is held.
      lock = channel.lock();
      return supplier.get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        lock.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        channel.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      Log.d(TAG, "释放数据库锁==========");
    }
  }

  public static synchronized void initialize(Context context) {
    lockFile = context.getFileStreamPath("activeandroid_database_access.lock");
    runWithLock(() -> initActiveAndroid(context));
  }

  private static Object initActiveAndroid(Context context) {
    Log.d(TAG, "初始化数据库");
    ActiveAndroid.initialize(context);
    return null;
  }

  public static synchronized <E extends Model> List<E> select(From from) {
    // The unchecked cast accepts whatever element type the caller expects, and a mismatch shows up
    // only when an element is used.
    return (List<E>) runWithLock(() -> selectWith(from));
  }

  private static Object selectWith(From from) {
    Log.d(TAG, "select:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
    return from.execute();
  }

  public static synchronized <E extends Model> E selectSingle(From from) {
    return (E) runWithLock(() -> selectSingleWith(from));
  }

  private static Object selectSingleWith(From from) {
    Log.d(TAG, "selectSingle:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
    return from.executeSingle();
  }

  public static synchronized long insert(Model model) {
    // The Long returned by save is unboxed into the return value.
    return (Long) runWithLock(() -> insertWith(model));
  }

  private static Object insertWith(Model model) {
    Log.d(TAG, "insert:" + model);
    return model.save();
  }

  public static synchronized void update(Set set) {
    runWithLock(() -> updateWith(set));
  }
  
  private static Object updateWith(Set set) {
    Log.d(TAG, "update:" + set.toSql() + ":" + Arrays.toString(set.getArguments()));
    set.execute();
    return null;
  }

  public static synchronized void delete(From from) {
    runWithLock(() -> deleteWith(from));
  }
  
  private static Object deleteWith(From from) {
    Log.d(TAG, "delete:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
    from.execute();
    return null;
  }
}
