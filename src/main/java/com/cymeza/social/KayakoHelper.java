/*
 * Lets Unity scripts pick an image from the device gallery, view an image file, check and request
 * storage write permission, and receive answer notifications, reporting each outcome to a receiver
 * object named in KayakoInit. KayakoInit must run first: it stores that name and registers the
 * permission callback, and while the name is unset the message-sending paths send nothing.
 * AttachImage starts the gallery picker, and the host activity must pass the result to
 * kayakoProcessResult, which turns the picked content URI into a file path and sends it as an
 * AttachImage message.
 */
package com.cymeza.social;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

public class KayakoHelper {

    private final static String Tag = "KayakoHelper";
    /**
     * Request codes matching the picker result in kayakoProcessResult and the permission callback
     * registered in KayakoInit.
     */
    private static final int KayakoAttachmentRequestCode = 100500;
    private static final int KayakoPermissionCode = 60303;
    private static String mKayakoReceiverName;

    /**
     * Method names invoked on the Unity receiver object.
     */
    private static final String KAYAKO_CONFIRM_PERMISSION = "OnKayakoConfirmPermission";
    private static final String KAYAKO_ATTACH_IMAGE = "AttachImage";
    private static final String KAYAKO_ANSWER_RECEIVED = "OnKayakoAnswerReceived";

    @SuppressWarnings("unused")
    @UnityCallable
    public static void KayakoInit(String kayakoReceiver)
    {
        Log.i(Tag, "KayakoInit called");
        mKayakoReceiverName = kayakoReceiver;
        CustomCymezaNativeActivity.addPermissionRequestCallback(KayakoPermissionCode, new RequestPermissionCallback() {
            @Override
            public void Call(String[] permissions, int[] grantResults) {
                kayakoProcessPermissionResult(permissions, grantResults);
            }
        });
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static void AttachImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        UnityPlayer.currentActivity.startActivityForResult(intent, KayakoAttachmentRequestCode);
    }

    @SuppressWarnings("unused")
    @UnityCallable
    public static void ShowImage(String path) {
        if (path != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The path is a plain filesystem path, like the one kayakoProcessResult sends, turned
            // into a file URI; a null path shows nothing.
            intent.setDataAndType(Uri.parse("file://" + path), "image/*");
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    @UnityCallable
    public static boolean HasKayakoPermissons() {
        // Counts as granted when the runtime permission dialog cannot be shown.
        return !CustomCymezaNativeActivity.canShowPermissions() || UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @UnityCallable
    public static void RequestKayakoPermissions() {
        Log.i(Tag, "Request kayako permission");
        UnityPlayer.currentActivity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, KayakoPermissionCode);
    }

    public static void onKayakoAnswerReceived(String ticketId, String typeId) {
        Log.i(Tag, "Received new answer from support manager");
        // A missing ticket, type or receiver name makes the notification a no-op.
        if (ticketId == null || typeId == null || mKayakoReceiverName == null || mKayakoReceiverName.isEmpty()) {
            return;
        }
        new UnityMessage(mKayakoReceiverName, KAYAKO_ANSWER_RECEIVED).put("ticket", ticketId).put("type", typeId).send();
    }

    public static boolean kayakoProcessResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // True only when a picked path was sent to Unity; false for other request codes, cancelled
        // picks, a null cursor or no receiver.
        boolean consume = false;
        switch (requestCode) {
            case KayakoAttachmentRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    // Queries the MediaStore DATA column of the picked URI to get the image's path
                    // on disk.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        // Reads the first row, and the cursor is closed before Unity is messaged.
                        cursor.moveToFirst();
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        if (mKayakoReceiverName != null && !mKayakoReceiverName.isEmpty()) {
                            new UnityMessage(mKayakoReceiverName, KAYAKO_ATTACH_IMAGE).sendString(picturePath);
                            consume = true;
                        }
                    } else {
                        Log.e(Tag, "Cursor is null!");
                    }
                }
        }
        return consume;
    }

    private static void kayakoProcessPermissionResult(String[] permissions, int[] grantedResults) {
        if (permissions == null || grantedResults  == null) {
            Log.e(Tag, "Arguments is null");
            return;
        }
        // The granted flag is whatever GrantedAll reports for the whole result array.
        if (mKayakoReceiverName != null && !mKayakoReceiverName.isEmpty())
            new UnityMessage(mKayakoReceiverName, KAYAKO_CONFIRM_PERMISSION)
                    .put("granted", CustomCymezaNativeActivity.GrantedAll(grantedResults)).send();
    }
}
