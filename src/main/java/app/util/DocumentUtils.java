/*
 * Wraps Storage Access Framework pickers and MediaStore permission prompts in
 * ActivityResultCallback objects launched through an ActivityHost. Each callback builds its intent
 * in createIntent, turns the returned Intent into a value in parseResult and reports to the caller
 * in onActivityResult. retryWithPermission and deleteMedia share one recovery path. When an
 * operation throws RecoverableSecurityException, the exception's user action is launched as an
 * intent sender, and the operation is repeated after the prompt.
 */
package app.util;

import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.activity.ActivityResultCallback;
import app.activity.ActivityHost;

/**
 * 文档和媒体文件的选择、创建与删除
 */
public final class DocumentUtils {
  private DocumentUtils() {}

  /**
   * 创建一个文件
   */
  public static void createDocument(ActivityHost host, String mimeType, String fileName,
      Consumer<Uri> callback) {
    host.launchForResult(
        new ActivityResultCallback<Uri>() {
          @Override
          public void onActivityResult(boolean success, Uri result) {
            // Only a successful result reaches the callback, so a cancelled picker produces no
            // call at all.
            if (success) {
              callback.accept(result);
            }
          }

          @Override
          public Uri parseResult(int resultCode, Intent result) {
            return result.getData();
          }

          @Override
          public Intent createIntent(Context context) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Without a MIME type the intent carries none. fileName is only the suggested title,
            // which the user can change.
            if (StringUtils.isNotEmpty(mimeType)) {
              intent.setType(mimeType);
            }
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            return intent;
          }
        });
  }

  /**
   * 选择文件树，让用户选择文件夹授权
   */
  public static void openTree(ActivityHost host, Consumer<Uri> callback) {
    host.launchForResult(
        new ActivityResultCallback<Uri>() {
          @Override
          public void onActivityResult(boolean success, Uri result) {
            if (success) {
              callback.accept(result);
            }
          }

          @Override
          public Uri parseResult(int resultCode, Intent result) {
            return result.getData();
          }

          @Override
          public Intent createIntent(Context context) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Requests read and write access on the URI of the chosen tree.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
          }
        });
  }

  /**
   * 执行操作，遇到可恢复的安全异常时申请授权后重试
   */
  public static void retryWithPermission(ActivityHost host, Uri uri, Consumer<Uri> callback) {
    // Below Q the operation is not attempted and the callback is never called.
    if (SdkVersion.get() < Build.VERSION_CODES.Q) {
      Toast.makeText(host, "the version below android Q does not support", Toast.LENGTH_SHORT)
          .show();
      return;
    }
    try {
      callback.accept(uri);
    } catch (Exception e) {
      // The exception itself is checked first, then its direct cause, so a recoverable exception
      // wrapped once is still handled. Deeper nesting is not examined, and anything else is
      // rethrown unchanged.
      RecoverableSecurityException securityException = null;
      // 可恢复异常
      if (SecurityExceptions.isRecoverable(e)) {
        securityException = RecoverableSecurityExceptions.asRecoverable(e);
      } else if (e.getCause() != null && SecurityExceptions.isRecoverable(e.getCause())) {
        securityException = RecoverableSecurityExceptions.asRecoverable(e.getCause());
      }

      if (securityException == null) {
        throw e;
      }

      // 弹出授权窗口
      final RecoverableSecurityException recoverableException = securityException;
      // The callback is retried once, and only if the prompt succeeds. An exception from that
      // retry is not caught here.
      host.launchForResult(new ActivityResultCallback<Void>() {
        @Override
        public Void parseResult(int resultCode, Intent result) {
          return null;
        }

        @Override
        public Intent createIntent(Context context) {
          IntentSenderRequest.Builder builder =
              new IntentSenderRequest.Builder(
                  RemoteActions.getRemoteAction(recoverableException).getActionIntent());
          // StartIntentSenderForResult turns the user action's PendingIntent into an intent the
          // host can launch.
          return new StartIntentSenderForResult().createIntent(host, builder.build());
        }

        @Override
        public void onActivityResult(boolean success, Void result) {
          if (success) {
            callback.accept(uri);
          }
        }
      });
    }
  }

  /**
   * 读取指定文件类型
   */
  public static void openDocument(ActivityHost host, String[] exts,
      FileSelectionCallback callback) {
    host.launchForResult(new ActivityResultCallback<Uri>() {
      @Override
      public Uri parseResult(int resultCode, Intent result) {
        return result.getData();
      }

      @Override
      public Intent createIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // This broad type is narrowed by EXTRA_MIME_TYPES below when extensions are given. With
        // null or empty exts, any file can be picked.
        intent.setType("*/*");
        if (exts != null && exts.length > 0) {
          String[] mimeTypes = new String[exts.length];
          for (int i = 0; i < exts.length; i++) {
            // Each extension becomes a name such as *.mp4, so FileHelper maps it by extension
            // alone.
            mimeTypes[i] = FileHelper.getMimeType("*." + exts[i]);
          }
          // 文件类型过滤
          intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
      }

      @Override
      public void onActivityResult(boolean success, Uri result) {
        if (success) {
          String[] columns = ContentInfoUtils.queryColumns(host, result,
              new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
          // If the query fails or returns other than two columns, neither onFileSelected nor
          // onCancel is called.
          if (columns != null && columns.length == 2) {
            String filename = columns[0];
            if (filename == null) {
              filename = "";
            }
            // A missing or unparsable size is reported as 0, and a missing name as an empty
            // string.
            long length = 0;
            if (columns[1] != null) {
              try {
                length = Long.valueOf(columns[1]);
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
            callback.onFileSelected(result, filename, length);
          }

        } else {
          callback.onCancel();
        }
      }
    });
  }

  /**
   * The callback gets the result of a direct delete, or of the retry after a permission prompt.
   */
  public static void deleteMedia(ActivityHost host, Uri uri, Consumer<Boolean> callback) {
    if (SdkVersion.get() < Build.VERSION_CODES.Q) {
      Toast.makeText(host, "the version below android Q does not support deleting videos",
          Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      // 直接尝试删除媒体
      host.getContentResolver().delete(uri, null);
      // Reached only if delete did not throw, and the deleted row count is not checked. Only
      // RecoverableSecurityException is caught below, and other exceptions propagate.
      callback.accept(true);
    } catch (RecoverableSecurityException e) {
      // 请求缺失其他权限
      host.launchForResult(new ActivityResultCallback<Void>() {

        @Override
        public Void parseResult(int resultCode, Intent result) {
          return null;
        }

        @Override
        public Intent createIntent(Context context) {
          IntentSenderRequest.Builder builder =
              new IntentSenderRequest.Builder(
                  RemoteActions.getRemoteAction(e).getActionIntent());
          return new StartIntentSenderForResult().createIntent(host, builder.build());
        }

        @Override
        public void onActivityResult(boolean success, Void result) {
          // The delete is retried whether or not the prompt reported success. The callback gets
          // false only if that retry throws.
          try {
            // 授权后重试删除
            host.getContentResolver().delete(uri, null);
            callback.accept(true);
          } catch (Exception e) {
            callback.accept(false);
          }
        }
      });
    }
  }

  /**
   * Result of openDocument: onFileSelected with the URI, display name and size in bytes, or
   * onCancel when the picker returns unsuccessfully.
   */
  public interface FileSelectionCallback {
    /**
     * 文件选择回调
     */
    public void onFileSelected(Uri result, String displayName, long size);

    public void onCancel();
  }
}
