/*
 * Takes a photo with the camera app and uploads it for a subject. Once the view exists, the dialog
 * checks the camera permission, asking for it if needed. It then starts a capture that writes to
 * temp.jpg in external storage through a FileProvider URI. When the activity forwards the
 * CAMERA_CODE result, it reads that file's name, size and MIME type, shows them and reveals the
 * submit button. Submit maps the URI to a path, uploads it on a worker thread and hands the
 * response to the callback before dismissing; resultURI is the state that links the capture to the
 * submit step.
 */
package com.belvotix.dylank.zephyrprojectmanager.dialogs.other;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;

import java.io.File;

public class CameraPicker extends DialogFragment {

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
     * With the three-argument constructor, subject stays "task" and subjectID stays empty; both go
     * unchanged to Helpers.uploadFile.
     */
    private String subjectID = "";
    private String subject = "task";
    private Context context;
    /**
     * Set only after a successful capture; until then a submit click does nothing.
     */
    private Uri resultURI;
    private Boolean hasPermission = false;
    /**
     * CAMERA_CODE tags the capture started in initPicker; an activity result carrying
     * CAMERA_RESULT_CODE only restarts the capture.
     */
    private final int CAMERA_CODE = 105;
    private final int CAMERA_RESULT_CODE = 106;

    int serverResponseCode = 0;
    final String uploadFilePath = "";
    final String uploadFileName = "";

    /**
     * Used when the framework recreates the fragment; title, submitText and callback then stay
     * null and subject stays "task".
     */
    public CameraPicker() {

    }

    public CameraPicker(String title, String submitText, VolleyCallback callback) {
        this.callback = callback;
        this.title = title;
        this.submitText = submitText;
        // The application context is held until onViewCreated replaces it with the fragment's own
        // context.
        this.context = Zephyr.getAppContext();

    }

    public CameraPicker(String title, String submitText, String subject, String subjectID, VolleyCallback callback) {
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
     * Binds the views, hides the file details and submit button until a photo exists, and starts
     * the permission check, which can open the camera at once.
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
        checkPermission();

        titleLabel.setText(title);
        submitBtn.setText(submitText);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultURI != null) {
                    // getFilePath keeps only the URI's last segment, so a URI ending in /temp.jpg
                    // becomes the storage root plus /temp.jpg.
                    final String realPath = getFilePath(resultURI);
                    // Disabling and dimming the button keeps a second tap from starting another
                    // upload while this one runs.
                    submitBtn.setText("Uploading...");
                    submitBtn.setEnabled(false);
                    submitBtn.setAlpha(0.6f);

                    // The upload blocks until the server answers, so it runs on its own thread and
                    // hands the reply back on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String response = Helpers.uploadFile(realPath, subject, subjectID);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // setArgument comes before run so the callback sees this
                                    // upload's response.
                                    callback.setArgument(response);
                                    callback.run();
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Opens the camera straight away when Helpers.checkPermission reports true; otherwise the
     * camera opens only from onRequestPermissionsResult after a grant.
     */
    public void checkPermission() {
        if (Helpers.checkPermission(getActivity(), Manifest.permission.CAMERA, CAMERA_CODE)) {
            initPicker();
        } else {
            // Asked by this fragment, so the answer reaches its onRequestPermissionsResult, which
            // checks for request code 1, not CAMERA_CODE.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * The camera app writes the full image to photoUri instead of returning it in the result
     * intent.
     */
    public void initPicker() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Lets the camera app read the content URI it is handed.
        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // onActivityResult rebuilds this same fixed path, so each capture overwrites the previous
        // temp.jpg.
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        Uri photoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Started from the activity, as FilePicker does, so the result comes back with CAMERA_CODE
        // and the activity forwards it to this fragment's onActivityResult.
        getActivity().startActivityForResult(cameraIntent, CAMERA_CODE);
    }

    /**
     * Handles results the activity forwards; codes other than CAMERA_CODE are only logged, and
     * CAMERA_RESULT_CODE also restarts the capture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == CAMERA_RESULT_CODE) {
            initPicker();
        }

        if (requestCode == CAMERA_CODE) {
            // The photo is written to EXTRA_OUTPUT, so success is enough, with or without a result
            // intent.
            if (resultCode != Activity.RESULT_OK) {
                Log.d("IMAGE", "NO PHOTO");
                return;
            }

            File image = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
            // Rebuilt from the fixed file rather than from the result intent, giving the same URI
            // that initPicker passed as EXTRA_OUTPUT.
            resultURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", image);

            // A FileProvider answers this query with the display name and size columns read below.
            Cursor returnCursor = context.getContentResolver().
                    query(resultURI, null, null, null, null);

            //Get filename
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            selectedFileInformation.setVisibility(LinearLayout.VISIBLE);

            String mime = context.getContentResolver().getType(resultURI);

            //Get size
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // The column indexes do not depend on position, but the values can only be read once
            // the cursor sits on the row.
            returnCursor.moveToFirst();

            filenameTextView.setText(returnCursor.getString(nameIndex));
            // OpenableColumns.SIZE is in bytes, so 2048 bytes shows as "2KB".
            filesizeTextView.setText(Long.toString(returnCursor.getLong(sizeIndex) / 1024) + "KB");
            fileTypeTextView.setText(mime);
            // The button may still be disabled and dimmed from an earlier upload, so it is
            // re-enabled here.
            submitBtn.setEnabled(true);
            submitBtn.setVisibility(View.VISIBLE);

            Log.d("IMAGE", "URL: " + returnCursor.getString(nameIndex));
            returnCursor.close();
        } else {
            Log.d("IMAGE", "OTHER CODE " + Integer.toString(requestCode));
        }


    }

    /**
     * Appends the URI's last segment, leading slash included, to the external storage root, or to
     * the app's external files directory when storage is not mounted. Any directories inside the
     * URI are dropped.
     */
    public String getFilePath(Uri uri) {
        File rootDataDir = new File(Environment.getExternalStorageDirectory(), "");
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rootDataDir = new File(context.getExternalFilesDir(null), "");
        }

        String uriPathString = uri.toString();
        return rootDataDir.toString() + uriPathString.substring(uriPathString.lastIndexOf('/'));
    }

    /**
     * Opens the camera once the request sent from checkPermission comes back granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initPicker();
        }
        // A denial leaves the dialog without a photo: asking again here would repeat the prompt, or
        // loop once the system denies without asking.
    }

}
