/*
 * Lets the user pick an image from the gallery and uploads it as soon as one is chosen. Once the
 * view exists, the dialog checks read storage permission, asking for it through this fragment if
 * missing, and then starts an ACTION_PICK from the activity with FILE_UPLOAD_CODE. When the
 * activity forwards that result, FileHelper turns the picked URI into a file path, and
 * Helpers.uploadFileV3 uploads it on a worker thread. The response goes to the callback on the
 * main thread before the dialog closes. The submit button stays hidden throughout.
 */
package com.belvotix.dylank.zephyrprojectmanager.dialogs.other;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.utils.FileHelper;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;

import java.io.ByteArrayOutputStream;

public class FilePicker extends DialogFragment {

    private VolleyCallback callback;
    private TextView titleLabel;
    private Button submitBtn;
    private EditText textField;
    private Dialog dialog;
    private String title;
    private String submitText;
    private TextView filenameTextView, filesizeTextView, fileTypeTextView;
    private LinearLayout selectedFileInformation;
    /**
     * With the three-argument constructor, uploads go out as subject "task" with an empty
     * subjectID.
     */
    private String subjectID = "";
    private String subject = "task";
    private Context context;
    private Uri resultURI;
    private Boolean hasPermission = false;
    /**
     * FILE_UPLOAD_CODE tags the gallery pick; READ_STORAGE tags the permission request and also
     * restarts the pick if it arrives as an activity result.
     */
    private final int FILE_UPLOAD_CODE = 103;
    private final int READ_STORAGE = 104;

    //Unused
    int serverResponseCode = 0;
    final String uploadFilePath = "";
    final String uploadFileName = "";

    /**
     * Used when the framework recreates the fragment; title, submitText and callback then stay
     * null.
     */
    public FilePicker() {

    }

    public FilePicker(String title, String submitText, VolleyCallback callback) {
        this.callback = callback;
        this.title = title;
        this.submitText = submitText;
        // The application context is held until onViewCreated replaces it with the fragment's
        // context.
        this.context = Zephyr.getAppContext();

    }

    public FilePicker(String title, String submitText, String subject, String subjectID, VolleyCallback callback) {
        this.callback = callback;
        this.title = title;
        this.submitText = submitText;
        this.subject = subject;
        this.subjectID = subjectID;
        this.context = Zephyr.getAppContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_file_picker, container, false);
    }

    /**
     * Binds the views and hides the details panel and submit button; nothing in this class shows
     * them again.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {

        context = getContext();
        dialog = getDialog();
        submitBtn = view.findViewById(R.id.submit);
        titleLabel = view.findViewById(R.id.title);
        filenameTextView = view.findViewById(R.id.fileNameTextView);
        filesizeTextView = view.findViewById(R.id.fileSizeTextView);
        fileTypeTextView = view.findViewById(R.id.fileTypeTextView);
        selectedFileInformation = view.findViewById(R.id.selectedFileInformation);

        selectedFileInformation.setVisibility(LinearLayout.GONE);
        submitBtn.setVisibility(View.GONE);

        // Called after the views are bound, since a granted permission opens the gallery
        // immediately.
        checkPermission();
        titleLabel.setText(title);
        submitBtn.setText(submitText);

        //Submit does nothing; the upload happens in onActivityResult
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    public void checkPermission() {
        // Checks against the application context; when already granted, it logs and opens the
        // gallery at once.
        if (ContextCompat.checkSelfPermission(Zephyr.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asked by this fragment, so the answer reaches its onRequestPermissionsResult, which
            // opens the picker after the grant.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE);

        } else {
            Helpers.log("zpm/permissions", "granted");
            initPicker();
        }
    }

    public void initPicker() {
        // Asks for one item from the external image collection; the result intent's data holds its
        // content URI.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Started from the activity, so the activity has to forward FILE_UPLOAD_CODE results to
        // this fragment's onActivityResult.
        getActivity().startActivityForResult(i, FILE_UPLOAD_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denial or an empty result array leaves the dialog open with nothing picked.
        if (requestCode == READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initPicker();
        }
    }

    /**
     * Grab result from image request
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("fileupload", "gotresult");
        if (requestCode == READ_STORAGE) {
            initPicker();
        }
        if (requestCode == FILE_UPLOAD_CODE) {
            // A result without a picked file (a cancel, or another picker's result) is no pick, so
            // the dialog stays open and no callback runs.
            if (data == null || data.getData() == null) {
                return;
            }
            final Uri path = data.getData();

            // The upload blocks until the server answers, so it runs on its own thread; the
            // response string, whatever it holds, goes to the callback on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The real path is resolved on the worker thread, together with the upload,
                    // using the application context.
                    final String response = Helpers.uploadFileV3(FileHelper.getRealPathFromURI(Zephyr.getAppContext(), path), subject, subjectID);
                    Helpers.log("zpm/file/response", response);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // setArgument comes before run so the callback reads this upload's
                            // response.
                            callback.setArgument(response);
                            callback.run();

                            dialog.dismiss();
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Returns the DATA column of the first row for the URI; getColumnIndexOrThrow throws
     * IllegalArgumentException when the provider has no such column.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = Zephyr.getAppContext().getContentResolver().query(contentURI, projection, null, null, null);
        int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        // The cursor must be moved onto the row before getString can read it.
        cursor.moveToFirst();
        String result = cursor.getString(idx);
        cursor.close();
        return result;
    }

    /**
     * Compresses at quality 100, which PNG ignores, and returns Base64 text; Base64.DEFAULT wraps
     * the output with line breaks.
     */
    private String convertToBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        bitmap.compress(format, 100, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }
}
