/*
 * Static helpers for an Android app: unit conversion, resource string expansion, toasts and
 * dialogs, storage and file deletion, store links, network and permission checks, and notification
 * channel setup. Most methods work independently. The shared state is a random generator used for
 * temporary folder names and a flag that records whether the notification channel was created.
 * deleteDirectoryAsync builds on deleteDirectory and runInBackground, and isOnWifi builds on
 * hasPermission and all.
 */
package hu.welralio.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hu.welralio.humap.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class Android {
    public static final String NOTIFICATION_CHANNEL_ID = "humap.notify_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "HuMap";
    /**
     * Flag for showConfirmDialog that selects OK and Cancel labels instead of Yes and No.
     */
    public static final int CD_OK_CANCEL = 1;
    /**
     * Bit flags for showMessageBox that can be combined, e.g. MB_ALLOW_DONT_SHOW_AGAIN |
     * MB_DEFAULT_DONT_SHOW_AGAIN gives 5, a dialog whose checkbox starts checked.
     */
    public static final int MB_ALLOW_DONT_SHOW_AGAIN = 1;
    public static final int MB_CANCELABLE = 2;
    public static final int MB_DEFAULT_DONT_SHOW_AGAIN = 4;
    /**
     * Same values as View's software and hardware layer types, passed on unchanged by
     * setViewLayerType.
     */
    public static final int LAYER_TYPE_SOFTWARE = 1;
    public static final int LAYER_TYPE_HARDWARE = 2;
    private static Random random = new Random();
    /**
     * Set only after a channel was created, so a failed attempt is retried on the next call.
     */
    private static boolean notificationChannelCreated = false;

    /**
     * Reduces TextWatcher to a single callback: subclasses implement onTextChanged(Editable),
     * which runs after each change, and the other two callbacks do nothing.
     */
    public static abstract class TextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onTextChanged(s);
        }

        public abstract void onTextChanged(Editable s);
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics, e.g. 10 dip
     * at a density of 2.0 gives 20 pixels.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static float mmToPixels(Context context, float mm) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, metrics);
    }

    public static String getStringRecursive(Context context, String varName) {
        int id = context.getResources().getIdentifier(varName, "string", context.getPackageName());
        String s = context.getString(id);
        StringBuilder result = new StringBuilder();
        final String refPrefix = "@string/";
        final int n = s.length();
        int p0 = 0;
        // Each pass copies the text before the next reference, then resolves that reference. When
        // no reference is left, p becomes n, and the remaining text is copied before the loop
        // ends.
        while (p0 < n) {
            int p = s.indexOf(refPrefix, p0);
            if (p < 0) {
                p = n;
            }
            result.append(s, p0, p);
            if (p >= n) {
                break;
            }
            p += refPrefix.length();
            int q = p;
            // A reference name ends at the first character that cannot be part of a Java
            // identifier, such as a space or a dot.
            while (q < n && Character.isJavaIdentifierPart(s.charAt(q))) {
                q++;
            }
            varName = s.substring(p, q);
            result.append(getStringRecursive(context, varName));
            p0 = q;
        }
        return result.toString();
    }

    public static File getRootFolder() {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);

    }

    /**
     * Any exception from the input method service is swallowed, so the call does nothing on
     * failure.
     */
    public static void showSoftKeyboard(Context context, View view, boolean visible) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible) {
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the contents depth-first before the folder itself; the delete results are ignored.
     */
    public static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] contents = folder.listFiles();
            if (contents != null) {
                for(File file: contents) {
                    deleteFolder(file);
                }
            }
        }
        folder.delete();
    }

    /**
     * Encodes without line breaks so the result stays a single-line data URL, e.g.
     * "data:image/png;base64,...".
     */
    public static String makeDataUrl(byte[] image, String mimeType) {
        return "data:" + mimeType + ";base64," + Base64.encodeToString(image, Base64.NO_WRAP);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; texts of up to 30 characters
     * get the short duration.
     */
    public static void showToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, text.length() <= 30 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * prefId names a stored flag and is prefixed with "dont_show_"; when that flag is true, the
     * dialog is not shown at all.
     */
    public static void showMessageBox(final Activity activity, String msg, int flags, String prefId) {
        final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        if (prefId != null) {
            prefId = "dont_show_" + prefId;
        }
        boolean hide = prefId != null && prefs.getBoolean(prefId, false);
        if (hide) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setCancelable((flags & MB_CANCELABLE) != 0)
        ;
        // The flag is stored only if the box is checked when OK is pressed; cancelling the dialog
        // stores nothing.
        if ((flags & MB_ALLOW_DONT_SHOW_AGAIN) != 0) {
            final CheckBox cbDontShow = new CheckBox(activity);
            cbDontShow.setText(activity.getString(R.string.dont_show_again));
            cbDontShow.setChecked((flags & MB_DEFAULT_DONT_SHOW_AGAIN) != 0);
            final String dontShowKey = prefId;
            builder.setView(cbDontShow)
                    .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (cbDontShow.isChecked()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(dontShowKey, true);
                                editor.commit();
                            }
                            dialog.dismiss();
                        }
                    })
            ;
        } else {
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            ;
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * The callback gets true from the positive button and false from the negative one. Closing the
     * dialog any other way, which setCancelable allows, calls neither.
     */
    public static void showConfirmDialog(Context context, String msg, int flags, final Runnable1<Boolean> runnable) {
        final boolean okLabels = (flags & Android.CD_OK_CANCEL) != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(context.getString(okLabels ? R.string.ok : R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        runnable.run(true);
                    }
                })
                .setNegativeButton(context.getString(okLabels ? R.string.cancel : R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        runnable.run(false);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True when the store package named below is installed; a missing package raises
     * NameNotFoundException and gives false.
     */
    public static boolean hasMarket(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_PERMISSIONS);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * If that store package is absent, nothing is started.
     */
    public static void showAppPage(Context context, String packageName) {
        if (hasMarket(context)) {
            String marketUrl = "market://details?id=" + packageName;
            Uri marketUri = Uri.parse(marketUrl);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            context.startActivity(marketIntent);
        }
    }

    /**
     * Calls setLayerType by reflection and ignores any failure, so nothing happens on a platform
     * without it.
     */
    public static void setViewLayerType(View view, int type, Paint paint) {
        try {
            Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
            method.invoke(view, type, paint);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the runnable once on AsyncTask's background executor; nothing reports completion back
     * to the caller.
     */
    public static void runInBackground(final Runnable runnable) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };
        task.execute();
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be removed, returning false and
     * leaving the remaining entries in place; null gives false.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDirectory(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        try {
            return dir.delete();
        } catch (Exception ex) {
            Log.d("humap", "Cannot delete directory", ex);
            return false;
        }
    }

    /**
     * Renames the folder to a sibling with a random suffix, e.g. maps_deleting_123456, so the
     * original path is free at once, then deletes the renamed folder in the background.
     */
    public static void deleteDirectoryAsync(File dir) {
        File toBeDeleted = null;
        try {
            if (dir == null) {
                return;
            }
            final String name = dir.getName() + "_deleting_" + random.nextInt(1000000000);
            final File renamedDir = new File(dir.getParent(), name);
            toBeDeleted = renamedDir;
            // A failed rename throws into the catch block, and the folder is then deleted
            // synchronously.
            if (!dir.renameTo(renamedDir)) {
                throw new IOException("Cannot rename " + dir);
            }
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (!deleteDirectory(renamedDir)) {
                        Log.d("humap", "deleteDirectory failed in background for " + renamedDir);
                    }
                }
            });
            return;
        } catch (Exception ex) {
            Log.d("humap", "Cannot delete directory async", ex);
        }
        // The synchronous fallback tries the original path and then the renamed one, because the
        // failure may have come before or after the rename.
        deleteDirectory(dir);
        if (toBeDeleted != null) {
            deleteDirectory(toBeDeleted);
        }
    }

    /**
     * The context must be an Activity because of the cast. Without the network state permission
     * the result is false, and the check itself may trigger a permission request.
     */
    public static boolean isOnWifi(Context context) {
            if (!all(Android.hasPermission((Activity) context, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, context.getString(R.string.permission_internet_needed))))
                return false;
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null)
            return false;
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns one flag per requested permission, in the same order. Below Android 6.0, permissions
     * are granted at install, so a permission counts as held when the manifest requests it. If
     * that list cannot be read, every requested permission counts as held.
     */
    public static boolean[] hasPermission(final Activity activity, final String[] perms, String explanation) {
        boolean runtimePermissionsSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        final boolean[] ret = new boolean[perms.length];
        if (!runtimePermissionsSupported) {
            String[] permissions = perms;
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                permissions = packageInfo.requestedPermissions;
            } catch (Exception ex) {
                Log.e("HuMap", "Something went wrong in hasPermission", ex);
            }
            if (permissions == null || permissions.length == 0) {
                Log.e("HuMap", "0 permissions declared? That's unbelievable!");
                permissions = perms;
            }
            for (int i = 0; i < perms.length; i++) {
                String perm = perms[i];
                for (String s : permissions) {
                    if (s != null && s.equals(perm)) {
                        ret[i] = true;
                        break;
                    }
                }
            }
        } else {
            List<String> permList = new ArrayList<String>();
            for (int i = 0; i < perms.length; i++) {
                String perm = perms[i];
                ret[i] = ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
                // A missing permission whose rationale should be shown gets the explanation toast
                // instead of a request, unless the explanation is empty. The others are requested
                // together with request code 0. The answer arrives later, so the returned flags
                // show the state before the request.
                if (!ret[i]) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm) && !"".equals(explanation)) {
                        showToast(activity, explanation);
                    } else {
                        permList.add(perm);
                    }
                }
            }
            if (!permList.isEmpty()) {
                String[] permsToReq = new String[permList.size()];
                for (int i = 0; i < permsToReq.length; i++) {
                    permsToReq[i] = permList.get(i);
                }
                ActivityCompat.requestPermissions(activity, permsToReq, 0);
                Log.d("humap", "Requesting permissions " + StringUtils.join(", ", permsToReq));
            }
        }
        return ret;
    }

    /**
     * Creates the notification channel through reflection; where the channel class or method is
     * missing, the exception is swallowed and nothing changes.
     */
    public static void registerNotificationChannel(Context context) {
        if (notificationChannelCreated)
            return;
        try
        {
            // Reflection, so that this also builds and runs where NotificationChannel is unavailable
            Class channelClass = Class.forName("android.app.NotificationChannel");
            Constructor channelConstructor = channelClass.getDeclaredConstructor(String.class, CharSequence.class, int.class);
            Object channel = channelConstructor.newInstance(Android.NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method createChannelMethod = notificationManager.getClass().getDeclaredMethod("createNotificationChannel", channelClass);
            createChannelMethod.invoke(notificationManager, channel); // this will fail in lower API levels
            notificationChannelCreated = true;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * True when every flag is set; an empty array gives true.
     */
    public static boolean all(boolean[] bb) {
        for (boolean b : bb) {
            if (!b) {
                return false;
            }
        }
        return true;
    }
}
