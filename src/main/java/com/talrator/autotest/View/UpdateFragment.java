/*
 * showFragment adds at most one dialog under a fixed tag and puts every value into the arguments,
 * so they survive re-creation. OK starts an OkHttp download on a worker thread. save streams the
 * body into the file and posts progress through mainHandler, and onDownloadEnd posts back to reset
 * the buttons, then either starts the installer or shows a toast. Posted work can run after the
 * view is gone, so it checks binding for null and uses the application context. The downloading
 * flag keeps repeated taps from starting a second request.
 */
package com.talrator.autotest.View;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.databinding.FragmentUpdateAppBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * App update dialog: shows the change list; OK downloads the APK into
 * UpdateUtils.APP_UPDATE_DOWN_APK_PATH as apkName.apk and hands it to the system installer.
 * A forced update has no cancel button and cannot be dismissed.
 */
public class UpdateFragment extends DialogFragment {

    /**
     * Also used as the fragment tag that showFragment checks for an existing dialog.
     */
    private static final String TAG = "UpdateFragment";
    private static final String KEY_FORCE = "isForce";
    private static final String KEY_URL = "downloadUrl";
    private static final String KEY_APK_NAME = "apkName";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_PACKAGE = "packageName";

    private FragmentUpdateAppBinding binding;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread before the request and cleared only in onDownloadEnd's posted
     * runnable, so OK cannot start a second download while one runs.
     */
    private boolean downloading = false;

    public static void showFragment(FragmentActivity activity, boolean isForce, String downloadUrl,
                                    String apkName, String content, String packageName) {
        // A finishing activity gets no dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        // A dialog already added under this tag wins, so two update replies do not stack two
        // dialogs.
        if (manager.findFragmentByTag(TAG) != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(KEY_FORCE, isForce);
        args.putString(KEY_URL, downloadUrl);
        args.putString(KEY_APK_NAME, apkName);
        args.putString(KEY_CONTENT, content);
        args.putString(KEY_PACKAGE, packageName);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        // The caller runs after a network reply, possibly once the activity state is saved.
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-cancelable dialog ignores both the back key and touches outside it.
        setCancelable(!requireArguments().getBoolean(KEY_FORCE));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentUpdateAppBinding.inflate(inflater, container, false);
        Bundle args = requireArguments();
        binding.tvDesc.setText(args.getString(KEY_CONTENT));
        binding.tvCancel.setVisibility(args.getBoolean(KEY_FORCE) ? View.GONE : View.VISIBLE);
        binding.progress.setMax(100);
        binding.progress.setProgress(0);
        // If the view is rebuilt while a download runs, the bar shows again at once.
        binding.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        binding.tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        binding.tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!downloading) {
                    download();
                }
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The root is inflated without a parent, so the window sets the dialog's width.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    private void download() {
        Bundle args = requireArguments();
        // The callbacks can outlive the fragment's attachment, so the toasts and the installer use
        // the application context.
        final Context appContext = requireContext().getApplicationContext();
        final String packageName = args.getString(KEY_PACKAGE);
        final boolean isForce = args.getBoolean(KEY_FORCE);
        File dir = new File(UpdateUtils.APP_UPDATE_DOWN_APK_PATH);
        // A relative path is resolved against the root of external storage.
        if (!dir.isAbsolute()) {
            dir = new File(Environment.getExternalStorageDirectory(), UpdateUtils.APP_UPDATE_DOWN_APK_PATH);
        }
        final File apk = new File(dir, args.getString(KEY_APK_NAME) + ".apk");
        Request request;
        try {
            // A malformed or null URL throws from Builder.url; this is caught before any state or
            // view changes, so OK still works for another try.
            request = new Request.Builder().url(args.getString(KEY_URL)).build();
        } catch (RuntimeException e) {
            LogUtils.e("bad update url: " + e);
            Toast.makeText(appContext, "Download failed", Toast.LENGTH_SHORT).show();
            return;
        }
        downloading = true;
        binding.tvOk.setEnabled(false);
        binding.progress.setIndeterminate(false);
        binding.progress.setProgress(0);
        binding.progress.setVisibility(View.VISIBLE);
        // OkHttp runs the call and the callback on its own worker thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadEnd(appContext, null, packageName, isForce, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx reply is turned into an IOException, so it takes the same path as
                    // a write failure and the partial file is deleted.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    save(response.body(), apk);
                    onDownloadEnd(appContext, apk, packageName, isForce, null);
                } catch (IOException e) {
                    // Removes any partly written file so no truncated APK is left.
                    apk.delete();
                    onDownloadEnd(appContext, null, packageName, isForce, e);
                } finally {
                    // Closing the response in every case releases the connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Writes the body to the file, posting the percentage to the progress bar as it goes.
     */
    private void save(ResponseBody body, File apk) throws IOException {
        File dir = apk.getParentFile();
        // Missing folders are created; failing to create them goes to the caller's failure path.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        final long total = body.contentLength();
        // contentLength is -1 when the server sends no length; the bar then shows indeterminate
        // and gets no percentages.
        if (total <= 0) {
            postProgress(-1);
        }
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(apk);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    // The multiplication is done in long so that large files cannot overflow.
                    // Example: total 200000, done 8192 gives 4. A value is posted only when the
                    // whole percent changes, and the count starts at 0, so at most 100 posts are
                    // made.
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(percent);
                    }
                }
            }
            out.flush();
        } finally {
            // Both streams are closed even when a read or a write throws.
            out.close();
            in.close();
        }
    }

    /**
     * percent < 0: size unknown, the bar turns indeterminate.
     */
    private void postProgress(final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed while the download was still running.
                if (binding == null) {
                    return;
                }
                if (percent < 0) {
                    binding.progress.setIndeterminate(true);
                } else {
                    binding.progress.setIndeterminate(false);
                    binding.progress.setProgress(percent);
                }
            }
        });
    }

    private void onDownloadEnd(final Context appContext, final File apk, final String packageName,
                               final boolean isForce, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so OK works again whether or not the view still exists.
                downloading = false;
                if (apk == null) {
                    LogUtils.e("update download failed: " + error);
                    Toast.makeText(appContext, "Download failed", Toast.LENGTH_SHORT).show();
                } else {
                    installApk(appContext, apk, packageName);
                }
                if (binding != null) {
                    binding.tvOk.setEnabled(true);
                    binding.progress.setIndeterminate(false);
                }
                // A forced update keeps the dialog up, with OK enabled again for a retry.
                // Otherwise the dialog is dismissed after the installer is started, but only while
                // the fragment is still added.
                if (apk != null && !isForce && isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Opens the system installer on the APK, through this app's FileProvider
     * (authority packageName + ".fileprovider"), or a file Uri when none is configured.
     */
    private static void installApk(Context context, File apk, String packageName) {
        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException when no provider matches the authority
            // or the file lies outside its configured paths.
            uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", apk);
        } catch (RuntimeException e) {
            LogUtils.e("FileProvider unavailable, using a file Uri: " + e);
            uri = Uri.fromFile(apk);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open a content Uri, and NEW_TASK is needed because the
        // activity is started from an application context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Throws when no activity can handle the intent, or when a file Uri is refused on
            // Android 7 and later.
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // No installer, or a file Uri refused on Android 7+.
            LogUtils.e("cannot start installer: " + e);
            Toast.makeText(context, "Cannot install " + apk.getName(), Toast.LENGTH_SHORT).show();
        }
    }
}
