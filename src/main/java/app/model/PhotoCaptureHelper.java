/*
 * Runs the photo steps that close out a Product job: it picks the next picture to take, launches
 * CameraActivity for it, reads the result and finally writes the product into the stored history
 * list. Control loops through startCapture, launchCamera and onCameraResult; each camera result
 * marks the product with setOnSale, setLimited or setSponsored and calls startCapture again, and a
 * step with nothing left to take calls saveHistory. The Context must be an Activity, since it is
 * cast to one for launching, finding views and uploading.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.activity.CameraActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.io.File;
import java.util.List;

public class PhotoCaptureHelper {
    /**
     * fileName, cameraType, message and scanQrCode are staged by each startCapture branch just
     * before launchCamera reads them.
     */
    private String fileName;
    private String cameraType;
    private String message;
    /**
     * Once a WF1 branch sets this to true, nothing in this class sets it back.
     */
    private boolean scanQrCode;
    private boolean resultPending = false;
    /**
     * The three files are created only when their capture starts, at fixed names in the app's
     * external files directory; onCameraResult checks that they exist and saveHistory renames
     * them.
     */
    private File postFile;
    private File extraFile1;
    private File extraFile2;
    private Context context;
    private Product product;

    public PhotoCaptureHelper(Context context, Product product) {
        this.context = context;
        this.product = product;
    }

    /**
     * Sends the staged values as extras and starts CameraActivity for a result under request code
     * 1. FILE_NAME is added only when non-empty, SCAN_QR_CODE only as the string "1", while
     * MESSAGE is always added, even when null.
     */
    private void launchCamera() {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("CAMERA_TYPE", cameraType);
        if(!TextUtils.isEmpty(fileName))
        intent.putExtra("FILE_NAME", fileName);
        if(scanQrCode)
        intent.putExtra("SCAN_QR_CODE", "1");
        intent.putExtra("MESSAGE", message);
        ((Activity) context).startActivityForResult(intent, 1);
        resultPending = false;
    }

    private void showPostSheet(){
        // The first child of the content view is passed only to supply layout parameters; with
        // attachToRoot false, setContentView does the attaching.
        View sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_camera_post_sheet,
                (ViewGroup) ((ViewGroup) ((Activity)context).findViewById(android.R.id.content))
                        .getChildAt(0), false);
        final BottomSheetDialog postSheet = new BottomSheetDialog(context, R.style.SheetDialog);
        postSheet.setContentView(sheetView);
        // With cancelling off, back presses and outside taps leave the sheet open, so the proceed
        // button is its only exit, and it moves the flow on.
        postSheet.setCancelable(false);
        if (postSheet.getWindow() != null) {
            postSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        final LinearLayout layoutText = sheetView.findViewById(R.id.layout_text);
        final TextInputEditText textInputReason = sheetView.findViewById(R.id.camera_reason);
        LinearLayout layoutOptions = sheetView.findViewById(R.id.layout_options);
        final RadioGroup radioGroupUpdateStatus = sheetView.findViewById(R.id.radiogroup_work_status);

        // For one API prefix the free-text reason field is hidden and a done/pending choice is
        // shown in its place.
        if (App.getInstance().getApiPrefix().equals("telkomsel")) {
            layoutText.setVisibility(View.GONE);
            layoutOptions.setVisibility(View.VISIBLE);
        }
        sheetView.findViewById(R.id.camera_proceed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For this prefix nothing is validated: the chosen option is stored as the reason,
                // and proceeding with no option chosen stores "Pending".
                if (App.getInstance().getApiPrefix().equals("telkomsel")) {
                    product.setWarranty(radioGroupUpdateStatus.getCheckedRadioButtonId() == R.id.radio_done ? "Done" : "Pending");
                } else if (TextUtils.isEmpty(textInputReason.getText().toString())) {
                    textInputReason.setError(context.getString(R.string.error_field_required));
                    textInputReason.requestFocus();
                    return;
                } else {
                    product.setWarranty(textInputReason.getText().toString());
                }
                // The sheet closes before the flow continues; the extra_photo step then launches
                // the next capture or saves the history.
                postSheet.dismiss();
                startCapture("extra_photo");
            }
        });
        postSheet.show();
    }
    /**
     * Loads the history list, which is stored as encrypted JSON under an encrypted key, replaces
     * its last entry with this product, renames the captured photos to per-product names and
     * writes the list back. When nothing is stored or the list is empty, nothing is saved and no
     * upload starts.
     */
    private void saveHistory(){
        Gson gson = new Gson();
        List<Product> historyArray = gson.fromJson(AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(
                AppUtils.aesGcmEncrypt("historyarray"), "")), new TypeToken<List<Product>>() {
        }.getType());
        if (historyArray != null && historyArray.size() > 0) {
            historyArray.remove(historyArray.size() - 1); // the current product replaces the last entry
            product.setRefundable(true);
            // Only the photos whose is- check passes are renamed, and the value of getSize goes
            // into the new name, e.g. a size of 7 turns the post photo into post_7.jpg.
            if (product.isOnSale()) {
                File newPostPhoto = new File(context.getExternalFilesDir(null), "post_" + product.getSize() + ".jpg");
                postFile.renameTo(newPostPhoto);
            }
            if (product.isLimited()) {
                File newExtraPhoto1 = new File(context.getExternalFilesDir(null), "ExtraPost1_" + product.getSize() + ".jpg");
                extraFile1.renameTo(newExtraPhoto1);
            }
            if (product.isSponsored()) {
                File newExtraPhoto2 = new File(context.getExternalFilesDir(null), "ExtraPost2_" + product.getSize() + ".jpg");
                extraFile2.renameTo(newExtraPhoto2);
            }
            // Adding after the removal keeps the list length the same, e.g. [A, B, C] becomes [A,
            // B, product].
            historyArray.add(product);
            // The same list goes to both the lock prefs and the app prefs. Each store gets a
            // remove and then a put on separate editors, and apply() queues them in call order, so
            // the new value is the one that remains.
            App.getInstance().getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
            App.getInstance().getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"),
                    AppUtils.aesGcmEncrypt(new Gson().toJson(historyArray))).apply();
            App.getInstance().getAppPrefs().edit().remove(AppUtils.aesGcmEncrypt("historyarray")).apply();
            App.getInstance().getAppPrefs().edit().putString(AppUtils.aesGcmEncrypt("historyarray"),
                    AppUtils.aesGcmEncrypt(new Gson().toJson(historyArray))).apply();
            // Upload starts only while App reports the server as reachable; otherwise the entry
            // simply stays in the stored lists.
            if (App.getInstance().isServerReachable()) {
                AppUtils.startHistoryUploadIfNeeded((Activity) context);
            }
        }
    }

    /**
     * Turns a camera result into a product mark and continues the flow. The extras hold a boolean
     * keyed by the captured file's name, and the file must also exist on disk. The checks run post
     * photo, then second extra, then first extra, and the first match wins; if none matches, the
     * flow stops here.
     */
    public void onCameraResult(Intent data) {
        if (data.getExtras().getBoolean("post.jpg") && postFile.exists()) {
            product.setOnSale(true);

            // After the post photo, the post-photo step decides between the reason sheet, the
            // extra photos or saving.
            startCapture("post-photo");
        } else if (data.getExtras().getBoolean("extraPostPhoto_2.jpg") && extraFile2.exists()) {
            product.setSponsored(true);
            // Both extra results return to extra_photo, which picks the next photo still missing
            // from the isLimited and isSponsored checks.
            startCapture("extra_photo");

        } else if (data.getExtras().getBoolean("extraPostPhoto_1.jpg") && extraFile1.exists()) {
            product.setLimited(true);

            startCapture("extra_photo");

        }
    }

    /**
     * Chooses and starts the next step. post-comment is the entry step (post photo, else reason
     * sheet, else extra photos, else save); post-photo follows the post photo; extra_photo follows
     * the sheet or an extra photo. Any other filter string reaches the empty default and does
     * nothing.
     */
    public void startCapture(String filter) {
        switch (filter) {
            case "post-photo":
            {
                // && binds tighter than ||, so this reads as three cases: unlocked with the unlock
                // setting on, or locked or Checked Out with the lock setting on.
                if (product.getModel().equalsIgnoreCase("unlocked") && App.getInstance().isPostSheetOnUnlock() ||
                        product.getModel().equalsIgnoreCase("locked") && App.getInstance().isPostSheetOnLock() ||
                        product.getModel().equalsIgnoreCase("Checked Out") && App.getInstance().isPostSheetOnLock()) {
                   
                       showPostSheet();
                } else if (product.getModel().equalsIgnoreCase("locked") && product.getSpecs().equalsIgnoreCase("WF2") &&
                        (product.getOptions().equalsIgnoreCase("COLLECTION") || product.getOptions().equalsIgnoreCase("BOTH"))) {
                    // WF2 with COLLECTION or BOTH takes two extra photos in a fixed order: the
                    // first unless isLimited, then the second unless isSponsored, then save.
                    if (!product.isLimited()) {
                    extraFile1 = new File(context.getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                    cameraType = "back";
                    fileName = "extraPostPhoto_1.jpg";
                        message = "Please complete the last operation\nTake a photo of grease trap after cleaning";
                    launchCamera();
                    } else if (!product.isSponsored()) {
                        extraFile2 = new File(context.getExternalFilesDir(null), "extraPostPhoto_2.jpg");
                        cameraType = "back";
                        fileName = "extraPostPhoto_2.jpg";
                        message = "Please complete the last operation\nTake a photo of acknowledgement from client";
                    launchCamera();
                    } else {
                        saveHistory();
                    }
                }
                else if (product.getModel().equalsIgnoreCase("locked") && product.getSpecs().equalsIgnoreCase("WF1") &&
                        product.getOptions().equalsIgnoreCase("COLLECTION") && !product.isLimited()) {
                        // WF1 with COLLECTION takes a single receipt photo with QR scanning; once
                        // setLimited has run, this condition fails and the else branch saves.
                        extraFile1 = new File(context.getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                        cameraType = "back";
                        fileName = "extraPostPhoto_1.jpg";
                        scanQrCode = true;
                        message = "Please complete the last operation\n\nTake a photo of weighing scale receipt";
                        launchCamera();

                }else{
                    saveHistory();
                }

                break;
            }
            case "post-comment":
            {
                // The post photo takes priority when it is enabled for the model; the reason sheet
                // shows here only when the photo setting is off but the sheet setting is on.
                if (product.getModel().equalsIgnoreCase("unlocked") && App.getInstance().isPostPhotoOnUnlock() ||
                        product.getModel().equalsIgnoreCase("locked") && App.getInstance().isPostPhotoOnLock() ||
                        product.getModel().equalsIgnoreCase("Checked Out") && App.getInstance().isPostPhotoOnLock()) {
                    postFile = new File(context.getExternalFilesDir(null), "post.jpg");
                    cameraType = "back";
                    fileName = "post.jpg";
                    message = "Please complete the last operation\nTake a photo of lock";
                    launchCamera();
                }else if (product.getModel().equalsIgnoreCase("unlocked") && App.getInstance().isPostSheetOnUnlock() ||
                            product.getModel().equalsIgnoreCase("locked") && App.getInstance().isPostSheetOnLock() ||
                            product.getModel().equalsIgnoreCase("Checked Out") && App.getInstance().isPostSheetOnLock()) {
                    
                        showPostSheet();
                } else if (product.getModel().equalsIgnoreCase("locked") && product.getSpecs().equalsIgnoreCase("WF2") &&
                        (product.getOptions().equalsIgnoreCase("COLLECTION") || product.getOptions().equalsIgnoreCase("BOTH"))) {
                    // Unlike the same case in the other steps, this branch does not test
                    // isLimited, so it always starts with the first extra photo.
                    extraFile1 = new File(context.getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                    cameraType = "back";
                    fileName = "extraPostPhoto_1.jpg";
                    message = "Please complete the last operation\nTake a photo of grease trap after cleaning";
                    launchCamera();
                }
                else if (product.getModel().equalsIgnoreCase("locked") && product.getSpecs().equalsIgnoreCase("WF1") &&
                        product.getOptions().equalsIgnoreCase("COLLECTION")) {
                    extraFile1 = new File(context.getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                    cameraType = "back";
                    fileName = "extraPostPhoto_1.jpg";
                    scanQrCode = true;
                    message = "Please complete the last operation\n\nTake a photo of weighing scale receipt";
                    launchCamera();
                }else{
                    saveHistory();
                }

                break;
            }
            case "extra_photo"  :
            {
                // Same two-photo sequence as in post-photo; each returning extra result lands here
                // again until both checks pass.
                if (product.getModel().equalsIgnoreCase("locked") && product.getSpecs().equalsIgnoreCase("WF2") &&
                        (product.getOptions().equalsIgnoreCase("COLLECTION") || product.getOptions().equalsIgnoreCase("BOTH"))) {
                    if (!product.isLimited()) {
                        extraFile1 = new File(context.getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                        cameraType = "back";
                        fileName = "extraPostPhoto_1.jpg";
                        message = "Please complete the last operation\nTake a photo of grease trap after cleaning";
                        launchCamera();
                    } else if (!product.isSponsored()) {
                        extraFile2 = new File(context.getExternalFilesDir(null), "extraPostPhoto_2.jpg");
                        cameraType = "back";
                        fileName = "extraPostPhoto_2.jpg";
                        message = "Please complete the last operation\nTake a photo of acknowledgement from client";
                        launchCamera();
                    } else {
                        saveHistory();
                    }
                }
                else if (product.getModel().equalsIgnoreCase("locked") && product.getSpecs().equalsIgnoreCase("WF1") &&
                        product.getOptions().equalsIgnoreCase("COLLECTION") && !product.isLimited()) {
                    extraFile1 = new File(context.getExternalFilesDir(null), "extraPostPhoto_1.jpg");
                    cameraType = "back";
                    fileName = "extraPostPhoto_1.jpg";
                    scanQrCode = true;
                    message = "Please complete the last operation\nTake a photo of weighing scale receipt";
                    launchCamera();


                }else{
                    // Reached by WF1 after its receipt photo, by WF2 after both extra photos, and
                    // straight away by every other product.
                    saveHistory();
                }

                break;
            }
            default:
        }
    }
}
