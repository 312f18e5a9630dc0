/*
 * Shows the signed-in user's account screen (nickname, email, avatar and a menu of social lists
 * and account actions) and carries out changes to that account against the forum server. All
 * profile state lives in the private "user" SharedPreferences: resetUserInfo reads it into the
 * views, and successful server calls write it back. An avatar change goes from a bottom sheet to
 * either a gallery pick or a camera capture guarded by a permission request, then through one
 * shared result launcher, orientation correction, downscaling and a multipart upload. Nickname,
 * email, password, deletion and refresh calls all go through HttpUtil.requestAsync with callbacks
 * that hold the activity weakly and post view work to the UI thread.
 */
package com.jalbeza.forum;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.AndroidUtils;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.PhotoUtil;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Needs a ForumActivity as its host; without one, onViewCreated returns before wiring any
 * listener.
 */
public class AccountFragment extends Fragment {

    /**
     * Every handler dereferences this, so it must be set from the constructor or from
     * onViewCreated before any menu item, avatar tap or refresh call runs.
     */
    private ForumActivity forumActivity;

    /**
     * A single launcher serves three purposes, so this records which one was started last: 1 is
     * the app settings screen, 2 the camera and 3 the gallery. It is assigned just before each
     * launch and read back in the launcher's callback.
     */
    private int startActivityRequestCode;
    private TextView mNicknameTextView;
    private TextView mEmailTextView;
    /**
     * Rebound by resetUserInfo on every refresh; the result callbacks use it as the target for the
     * new avatar image.
     */
    private ImageView mAvatarImageView;

    /**
     * The no-argument constructor below is the one the framework uses when it recreates the
     * fragment, and in that case forumActivity is resolved in onViewCreated instead.
     */
    public AccountFragment(ForumActivity activity) {
        forumActivity = activity;
    }

    public AccountFragment() {
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment manager adds the returned view to the container itself, so it must not be
        // attached here.
        return inflater.inflate(R.layout.account_fragment, container,
        false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context is there only once the fragment is attached, not in a constructor.
        Activity activity = Util.getActivityFromContext(getContext());
        // A ForumActivity found through the context replaces any activity passed to the
        // constructor; any other kind of host keeps the constructor value.
        if (activity instanceof ForumActivity) {
            forumActivity = ((ForumActivity) activity);
        }
        // Returning here leaves the avatar and menu without listeners, which would otherwise fail
        // on the null activity.
        if (forumActivity == null) {
            return;
        }
        mAvatarImageView = view.findViewById(R.id.iv_avatar);
        // The launcher fields are passed explicitly so the sheet and camera helpers take no other
        // fragment state.
        mAvatarImageView.setOnClickListener((v)->showSelectImageOptionSheet(forumActivity, requestPermissionLauncher, startActivityForResultLauncher, mAvatarImageView));
        NavigationView drawerNavigationView = view.findViewById(R.id.account_navigation_view);
        // A user_id that is missing or not positive counts as signed out, and then every item,
        // whatever it is, opens the sign-in screen.
        drawerNavigationView.setNavigationItemSelectedListener(item -> {
            SharedPreferences userPreferences = forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
            long userId = userPreferences.getLong("user_id", 0);
            if (userId <= 0) {
                Intent signIntent = new Intent(forumActivity, SigninActivity.class);
                forumActivity.startActivity(signIntent);
                // Returning false keeps NavigationView from marking the tapped item as selected,
                // here and at the end of the listener.
                return false;
            }
            if (item.getItemId() == R.id.item_my_follow) {
                Intent intent = new Intent(forumActivity, MyFollowBlockActivity.class);
                // The follow, fans and block entries open the same activity and differ only in
                // this flag value: 10, 11 or 12.
                intent.putExtra("flag", 10);
                this.startActivity(intent);
            } else if (item.getItemId() == R.id.item_my_fans) {
                Intent intent = new Intent(forumActivity, MyFollowBlockActivity.class);
                intent.putExtra("flag", 11);
                this.startActivity(intent);
            } else if (item.getItemId() == R.id.item_my_block) {
                Intent intent = new Intent(forumActivity, MyFollowBlockActivity.class);
                intent.putExtra("flag", 12);
                this.startActivity(intent);
            } else if (item.getItemId() == R.id.item_nickname) {
                // Nickname and email share one dialog; the key is both the form field name and the
                // value postRequest matches to decide which view and preference to update.
                String url = BibleConfig.getServerUrl(forumActivity) + "/profile/update_nickname";
                createEditTextDialog(view, R.string.edit_nickname, url, "Nickname");
            } else if (item.getItemId() == R.id.item_email) {
                String url = BibleConfig.getServerUrl(forumActivity) + "/profile/update_email";
                createEditTextDialog(view, R.string.edit_email, url, "Email");
            } else if (item.getItemId() == R.id.item_password) {
                clickChangePassword(view);
            } else if (item.getItemId() == R.id.item_delete_account) {
                clickDeleteAccount(view);
            } else if (item.getItemId() == R.id.item_logout) {
                clickLogout(view);
            }
            return false;
        });
        // Fills the views from the stored preferences right away, without waiting for a server
        // refresh.
        resetUserInfo(view);
    }

    /**
     * Treats a missing or empty stored email as signed out and sends the user to sign-in instead
     * of showing the sheet.
     */
    public void showSelectImageOptionSheet(FragmentActivity activity, ActivityResultLauncher<String> requestPermissionLauncher, ActivityResultLauncher<Intent> startActivityForResultLauncher, ImageView imageView) {
        SharedPreferences userPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String email = userPreferences.getString("email", null);
        if (email == null || email.isEmpty()) {
            Intent signIntent = new Intent(forumActivity, SigninActivity.class);
            forumActivity.startActivity(signIntent);
        } else {
            BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetDialogTheme2);
            dialog.setContentView(R.layout.dialog_bottom);
            // Looked up only after setContentView, because the dialog has no content to search
            // before that.
            View bottomSheetView = dialog.findViewById(R.id.dialog_bottom);
            dialog.show();

            View.OnClickListener clickPhoto = (View v) -> {
                dialog.cancel();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Set before launching so the shared callback sends the returned intent to
                // changeAvatar.
                startActivityRequestCode = 3;
                startActivityForResultLauncher.launch(intent);
            };
            bottomSheetView.findViewById(R.id.dialog_bottom_photo).setOnClickListener(clickPhoto);

            View.OnClickListener clickCamera = (View v) -> {
                // The camera path always goes through the permission check first.
                requestCamera(activity, requestPermissionLauncher, startActivityForResultLauncher, imageView);
                dialog.cancel();
            };
            bottomSheetView.findViewById(R.id.dialog_bottom_camera).setOnClickListener(clickCamera);

            bottomSheetView.findViewById(R.id.dialog_bottom_cancel).setOnClickListener((v) -> dialog.cancel());
        }
    }

    /**
     * With the permission already granted the camera starts at once; otherwise the permission
     * launcher asks, and its callback makeRequestPermission starts the camera if the user grants
     * it.
     */
    private void requestCamera(FragmentActivity activity, ActivityResultLauncher<String> requestPermissionLauncher, ActivityResultLauncher<Intent> startActivityForResultLauncher, ImageView imageView) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera(activity, startActivityForResultLauncher, imageView);
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * The camera app writes the full-size photo to avatar_temp.jpg in the forum cache through
     * EXTRA_OUTPUT, so the result carries no image and doCameraResultForAvatar reopens that same
     * file. Every capture overwrites the previous one.
     */
    private void startCamera(FragmentActivity activity, ActivityResultLauncher<Intent> startActivityForResultLauncher, ImageView imageView) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File avatarFilePath = Util.getForumCacheFilePath(activity);
        File avatarFile = new File(avatarFilePath, "avatar_temp.jpg");
        Uri avatarPhotoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            avatarPhotoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", avatarFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, avatarPhotoUri);
        } else {
            avatarPhotoUri = Uri.fromFile(avatarFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, avatarPhotoUri);
        }
        startActivityRequestCode =2;
        startActivityForResultLauncher.launch(cameraIntent);
    }

    /**
     * Created in a field initializer because registerForActivityResult must be called before the
     * fragment reaches the created state.
     */
    ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    makeRequestPermission(forumActivity, startActivityForResultLauncher, result, mAvatarImageView);
                }
            });

    /**
     * A denial offers to open the app's settings screen. When the user comes back (code 1), the
     * shared callback calls requestCamera again, which starts the camera if the permission is now
     * on and asks again if it is not.
     */
    private void makeRequestPermission(BaseActivity activity, ActivityResultLauncher<Intent> startActivityForResultLauncher, boolean granted, ImageView imageView) {
        if (granted) {
            startCamera(activity, startActivityForResultLauncher, imageView);
        } else {
            AndroidUtils.showDialogYesNo(activity, R.string.request_permission, R.string.permission_camera_message, true, true, (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                startActivityRequestCode = 1;
                startActivityForResultLauncher.launch(intent);
            });
        }
    }
    /**
     * Gallery and camera results count only with RESULT_OK. A cancelled pick or capture falls
     * through and does nothing.
     */
    ActivityResultLauncher<Intent> startActivityForResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK || startActivityRequestCode == 1) {
                        if (startActivityRequestCode == 1) { //app settings screen opened after the camera permission was denied; it always answers RESULT_CANCELED
                            requestCamera(forumActivity, requestPermissionLauncher, startActivityForResultLauncher, mAvatarImageView);
                        } else if (startActivityRequestCode == 2) { //camera activity returned a photo
                            doCameraResultForAvatar(forumActivity, result, mAvatarImageView);
                        } else if (startActivityRequestCode == 3) {  //image picked from the gallery
                            changeAvatar(forumActivity, result.getData(), mAvatarImageView);
                        }
                    }
                }
            });

    /**
     * Decodes the picked image at full size, then opens a second stream on the same URI just to
     * read its rotation, because getBitmap keeps its own stream. A positive rotation turns the
     * bitmap; zero or negative leaves it unchanged. Any failure in decoding or reading logs the
     * URI and shows open_image_error, and a result with no URI shows data_empty.
     */
    private void changeAvatar(Activity activity, Intent data, ImageView imageView) {
        Uri uri = data.getData();
        if (uri != null) {
            ContentResolver resolver =activity.getContentResolver();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                InputStream in = resolver.openInputStream(uri);
                float rotation = PhotoUtil.getPhotoRotation(in);
                in.close();
                Bitmap scaledBitmap;
                if (rotation > 0) {
                    scaledBitmap = PhotoUtil.rotateBitmap(bitmap, rotation);
                }
                else {
                    scaledBitmap = bitmap;
                }
                uploadAvatar(activity, scaledBitmap, imageView);
            }
            catch (Exception ex) {
                Log.e("librivox", uri.toString(), ex);
                Toast.makeText(activity, R.string.open_image_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.data_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the same FileProvider URI that startCamera wrote to, using it on every SDK level,
     * since content URIs resolve on older versions too. The RESULT_OK check repeats the launcher's
     * own filter.
     */
    private void doCameraResultForAvatar(BaseActivity activity, ActivityResult result, ImageView imageView) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            File avatarFilePath = Util.getForumCacheFilePath(activity);
            File avatarFile = new File(avatarFilePath, "avatar_temp.jpg");
            Uri avatarPhotoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", avatarFile);
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), avatarPhotoUri);
                InputStream in = activity.getContentResolver().openInputStream(avatarPhotoUri);
                // The rotation is read from a fresh stream for the same reason as in changeAvatar.
                float rotation = PhotoUtil.getPhotoRotation(in);
                in.close();
                Bitmap scaledBitmap;
                if (rotation > 0) {
                    scaledBitmap = PhotoUtil.rotateBitmap(bitmap, rotation);
                }
                else {
                    scaledBitmap = bitmap;
                }
                uploadAvatar(activity, scaledBitmap, imageView);
            }
            catch (Exception ex) {
                Log.e("librivox", avatarFile.getAbsolutePath(), ex);
                Toast.makeText(activity, R.string.open_image_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scales so the longer side becomes 150 pixels. For example, 4000x3000 gives side 4000, width
     * 4000*150/4000 = 150 and height 3000*150/4000 = 112. Math.max(1, …) keeps a very thin image
     * from reaching zero, because createScaledBitmap rejects a zero size: 3000x10 gives a height
     * of 10*150/3000 = 0, which is raised to 1. An image within 150 pixels on both sides is sent
     * unscaled.
     */
    private void uploadAvatar(Activity activity, Bitmap bitmap, ImageView imageView) {
        Bitmap scaledBitmap;
        if (bitmap.getWidth() > 150 || bitmap.getHeight() > 150) {
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());   // the longer side becomes 150, keeping the proportions
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 150 / side), Math.max(1, bitmap.getHeight() * 150 / side), true);
        }
        else {
            scaledBitmap = bitmap;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 100 into memory, and the bytes become the "avatar" form part.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), baos.toByteArray());
        // Only the file name part changes between uploads; the server replies with the stored name
        // under "avatar".
        String filename = System.currentTimeMillis()+".jpg";
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", filename, requestBody)
                .build();
        String url =BibleConfig.getServerUrl(activity) + "/profile/upload_avatar";

        // The callbacks reach the activity and image view only through weak references, so a
        // pending request does not keep them from being collected.
        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
        WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);
        Consumer<byte[]> consumer = (byte[] data) -> {
            // Each callback dismisses the HUD shown just before the request, before it does
            // anything else.
            KProgressHUD.dismissStatic(activityWeakReference.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(data);
            // A reply that is not JSON only dismisses the HUD and shows nothing else.
            if (jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    String avatarName = jsonObject.getAsString("avatar");
                    SharedPreferences userPreferences = activityWeakReference.get().getSharedPreferences("user", Context.MODE_PRIVATE);
                    // Storing the returned name lets later resetUserInfo calls load the new avatar
                    // as well.
                    userPreferences.edit().putString("avatar", avatarName).apply();
                    Runnable runnable = () -> {
                        long timestampForUpdate = System.currentTimeMillis();
                        // The current time in the query makes the URL different on each load, so a
                        // cached copy of an earlier avatar with the same name is not shown.
                        String url1 = BibleConfig.getServerUrl(activityWeakReference.get()) + "/static/avatar/" + avatarName + "?t=" + timestampForUpdate;
                        HttpUtil.loadImage(activityWeakReference.get(), imageViewWeakReference.get(), url1, avatarName);
                    };
                    activityWeakReference.get().runOnUiThread(runnable);
                } else {
                    // The error text is built here, and only the toast is posted to the UI thread.
                    String errorMessage = activityWeakReference.get().getResources().getString(R.string.error) + ":" + jsonObject.getAsString("msg");
                    Runnable runnable = () -> {
                        Toast.makeText(activityWeakReference.get(), errorMessage, Toast.LENGTH_SHORT).show();
                    };
                    activityWeakReference.get().runOnUiThread(runnable);
                }
            }
        };
        Consumer<String> errorConsumer = (String err) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            Runnable runnable = () -> {
                Toast.makeText(activityWeakReference.get(), err, Toast.LENGTH_SHORT).show();
            };
            activityWeakReference.get().runOnUiThread(runnable);
        };
        // Shown before the request starts so that each callback's dismissal has a HUD to close.
        KProgressHUD.showOnUniThread(activity);
        HttpUtil.requestAsync(activity, url, formBody, consumer, errorConsumer);
    }

    /**
     * With a signed-in user, fetches the profile as JSON, saves it through
     * SigninActivity.saveUserInfo, and then redraws from the preferences. That ordering means
     * resetUserInfo reads the new values. A signed-out user is sent to sign-in instead.
     */
    public void refresh() {
        SharedPreferences userPreferences = forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userId = userPreferences.getLong("user_id", 0);
        if (userId > 0) {
            String url =BibleConfig.getServerUrl(forumActivity) + "/user/profile?json=1";
            WeakReference<ForumActivity> forumActivityWeakReference = new WeakReference<>(forumActivity);
            // The fragment is held weakly as well, so a refresh still in flight does not keep a
            // removed fragment alive.
            WeakReference<AccountFragment> accountFragmentWeakReference = new WeakReference<>(this);
            Consumer<byte[]> consumer = (byte[] data) -> {
                KProgressHUD.dismissStatic(forumActivityWeakReference.get());
                JSONObject jsonObject = JSONValue.optParseJSONObject(data);
                if (jsonObject != null) {
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        String avatar = jsonObject.getAsString("avatar");
                        String nickname = jsonObject.getAsString("nickname");
                        String email = jsonObject.getAsString("email");
                        int fansCount = jsonObject.optInt("fans_count");
                        int followCount = jsonObject.optInt("follow_count");
                        int blockCount = jsonObject.optInt("block_count");
                        SigninActivity.saveUserInfo(forumActivityWeakReference.get(), userId, email, avatar, nickname, fansCount, followCount, blockCount);
                        Runnable runnable = () -> {
                            // Passing null makes resetUserInfo use getView(), and it does nothing
                            // if the view is already gone.
                            accountFragmentWeakReference.get().resetUserInfo(null);
                        };
                        forumActivityWeakReference.get().runOnUiThread(runnable);
                    } else {
                        String errorMessage = jsonObject.getAsString("msg");
                        // A server-side error shows the server's msg in a snackbar, while a reply
                        // that is not JSON shows the generic server_error toast below.
                        Util.snackOnUiThread(forumActivityWeakReference.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
                    }
                } else {
                    Runnable runnable = () -> {
                        Toast.makeText(forumActivityWeakReference.get(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    };
                    forumActivityWeakReference.get().runOnUiThread(runnable);
                }
            };
            Consumer<String> errorConsumer = (String message) -> {
                KProgressHUD.dismissStatic(forumActivityWeakReference.get());
                Util.snackOnUiThread(forumActivityWeakReference.get(), null, message, false, Snackbar.LENGTH_LONG);
            };
            KProgressHUD.showOnUniThread(forumActivity);
            // Passes no body; only the URL and its json=1 query go out.
            HttpUtil.requestAsync(forumActivity, url, null, consumer, errorConsumer);
        } else {
            Intent signIntent = new Intent(forumActivity, SigninActivity.class);
            forumActivity.startActivity(signIntent);
        }
    }
    /**
     * Reads everything from the "user" preferences, so after a logout or an account deletion
     * clears them, the nickname and email show as empty strings and the avatar returns to the
     * placeholder.
     */
    private void resetUserInfo(View accountFragmentView) {
        if (accountFragmentView == null) {
            accountFragmentView = this.getView();
            if (accountFragmentView == null) {
                return;
            }
        }
        SharedPreferences userPreferences = forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String nickname = userPreferences.getString("nickname", "");
        String email = userPreferences.getString("email", "");
        String avatar = userPreferences.getString("avatar", null);

        mNicknameTextView = accountFragmentView.findViewById(R.id.tv_nickname);
        mNicknameTextView.setText(nickname);
        // The activity title mirrors the nickname here and in postRequest.
        forumActivity.setTitle(nickname);
        mEmailTextView = accountFragmentView.findViewById(R.id.tv_email);
        mEmailTextView.setText(email);

        mAvatarImageView = accountFragmentView.findViewById(R.id.iv_avatar);
        // The placeholder is set first so an older avatar is not left showing while the new one
        // loads, or when no avatar name is stored.
        mAvatarImageView.setImageResource(R.drawable.avatar);
        if (avatar != null && !avatar.isEmpty()) {
            String url = BibleConfig.getServerUrl(forumActivity) + "/static/avatar/" + avatar + "?t=" + System.currentTimeMillis();
            HttpUtil.loadImage(forumActivity, mAvatarImageView, url, avatar);
        }

        int fansCount = userPreferences.getInt("fans_count", 0);
        int followCount = userPreferences.getInt("follow_count", 0);
        int blockCount = userPreferences.getInt("block_count", 0);

        NavigationView drawerNavigationView = accountFragmentView.findViewById(R.id.account_navigation_view);
        // Each title is rebuilt from its base string, so repeated calls do not pile up suffixes. A
        // count of 3 shows as the label followed by " (3)", and zero shows the plain label.
        drawerNavigationView.getMenu().findItem(R.id.item_my_follow).setTitle((followCount == 0) ? getResources().getString(R.string.my_follow) : getResources().getString(R.string.my_follow) + " (" + followCount + ")");
        drawerNavigationView.getMenu().findItem(R.id.item_my_fans).setTitle((fansCount == 0) ? getResources().getString(R.string.my_fans) : getResources().getString(R.string.my_fans) + " (" + fansCount + ")");
        drawerNavigationView.getMenu().findItem(R.id.item_my_block).setTitle((blockCount == 0) ? getResources().getString(R.string.my_block) : getResources().getString(R.string.my_block) + " (" + blockCount + ")");
    }

    /**
     * Builds a single-line text field whose hint is the dialog title, inside a vertical container
     * with 15dp side margins. OK posts the text under the given key, empty text included, and
     * cancel does nothing.
     */
    private void createEditTextDialog(View drawerView, int title, String url, String key) {
        LinearLayout container = new LinearLayout(forumActivity);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Converts 15dp to pixels for the device's density so the margin looks the same on every
        // screen.
        int dp15 = Util.dip2px(forumActivity, 15);
        linearLayoutParams.setMargins(dp15, 0, dp15, 0);

        EditText et = new EditText(forumActivity);
        et.setSingleLine();
        et.setHint(title);
        et.requestFocus();
        et.setFocusable(true);
        et.setLayoutParams(linearLayoutParams);
        container.addView(et, linearLayoutParams);

        DialogInterface.OnClickListener editListener = (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            String etValue = et.getText().toString();
            // The key doubles as the form field name, so it must match what the endpoint expects,
            // such as "Nickname" or "Email".
            RequestBody formBody = new FormBody.Builder().add(key, etValue).build();
            postRequest(drawerView, formBody, url, key, etValue);
        };
        DialogInterface.OnClickListener cancelListener = (DialogInterface dialog, int which) -> {
        };
        AndroidUtils.showDialog(forumActivity, android.R.string.ok, android.R.string.cancel, title,
                0, container, false, false, editListener, cancelListener);
    }

    /**
     * All three fields must be non-empty and the two new entries equal before anything is sent.
     * Each password is sent as the lowercase hex MD5 of its bytes in the platform's default
     * charset, never as plain text.
     */
    private void clickChangePassword(View drawerView) {
        LayoutInflater inflater = (LayoutInflater) forumActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View changePasswordView = inflater.inflate(R.layout.change_password, null);

        DialogInterface.OnClickListener editListener = (DialogInterface dialog, int which) -> {
            EditText etPassword1 = changePasswordView.findViewById(R.id.dialog_password_one);
            EditText etPassword2 = changePasswordView.findViewById(R.id.dialog_password_two);
            EditText etPasswordOld = changePasswordView.findViewById(R.id.dialog_password_old);
            String password1 = etPassword1.getText().toString();
            String password2 = etPassword2.getText().toString();
            String passwordOld = etPasswordOld.getText().toString();

            if (!password1.isEmpty() && !password2.isEmpty() && !passwordOld.isEmpty()) {
                if (password1.equals(password2)) {
                    // Dismissed only when the input passes both checks; a toast reports the
                    // failures instead.
                    dialog.dismiss();
                    String newPassword1 = new String(Hex.encodeHex(DigestUtils.md5(password1.getBytes())));
                    // password1 equals password2 at this point, so both new-password fields carry
                    // the same digest.
                    String newPassword2 = new String(Hex.encodeHex(DigestUtils.md5(password1.getBytes())));
                    String newPasswordOld = new String(Hex.encodeHex(DigestUtils.md5(passwordOld.getBytes())));

                    String url = BibleConfig.getServerUrl(forumActivity) + "/profile/update_password";
                    RequestBody formBody =
                            new FormBody.Builder()
                                    .add("Password", newPassword1)
                                    .add("Password2", newPassword2)
                                    .add("OldPassword", newPasswordOld)
                                    .build();
                    // The key "Password" makes postRequest show only a success toast; no value
                    // needs storing, hence the null.
                    postRequest(drawerView, formBody, url, "Password", null);
                } else {
                    Toast.makeText(forumActivity, R.string.password_not_repeat, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(forumActivity, R.string.data_empty, Toast.LENGTH_SHORT).show();
            }
        };
        DialogInterface.OnClickListener cancelListener = (DialogInterface dialog, int which) -> {};

        AndroidUtils.showDialog(forumActivity, android.R.string.ok, android.R.string.cancel, R.string.password,
                                0, changePasswordView, false, false, editListener, cancelListener);
    }

    /**
     * Deletion takes two steps: this yes/no dialog, then the request in confirmDeleteAccount.
     */
    private void clickDeleteAccount(View drawerView) {
        DialogInterface.OnClickListener okListener = (dialog, which) -> confirmDeleteAccount(drawerView);
        AndroidUtils.showDialogYesNo(forumActivity, R.string.delete_account, R.string.delete_account_confirm,true, true, okListener);
    }

    /**
     * Posts an empty form. On code 200 it clears every stored user preference and opens sign-in;
     * other codes show "Error code:" with the code and the server's msg.
     */
    private void confirmDeleteAccount(View drawerView) {
        String url = BibleConfig.getServerUrl(forumActivity) + "/profile/delete_account";
        RequestBody formBody = new FormBody.Builder().build();
        WeakReference<ForumActivity> activityWeakReference = new WeakReference<>(forumActivity);
        Consumer<byte[]> consumer = (byte[] data) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(data);
            if (jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    SharedPreferences userPreferences = activityWeakReference.get().getSharedPreferences("user", Context.MODE_PRIVATE);
                    userPreferences.edit().clear().apply();
                    Runnable runnable = () -> {
                        // getString goes through the fragment, so the fragment must still be
                        // attached when this runnable runs.
                        Toast.makeText(activityWeakReference.get(), getString(R.string.delete_account_success), Toast.LENGTH_SHORT).show();
                    };
                    activityWeakReference.get().runOnUiThread(runnable);
                    Intent intent = new Intent(activityWeakReference.get(), SigninActivity.class);
                    activityWeakReference.get().startActivity(intent);
                } else {
                    String msg = jsonObject.optString("msg");
                    String errorMessage ="Error code:" + code + "\n" + msg;
                    Runnable runnable = () -> {
                        Toast.makeText(activityWeakReference.get(), errorMessage, Toast.LENGTH_SHORT).show();
                    };
                    activityWeakReference.get().runOnUiThread(runnable);
                }
            }
        };
        Consumer<String> errorConsumer = (String err) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            Runnable runnable = () -> {
                Toast.makeText(activityWeakReference.get(), err, Toast.LENGTH_SHORT).show();
            };
            activityWeakReference.get().runOnUiThread(runnable);
        };
        KProgressHUD.showOnUniThread(forumActivity);
        HttpUtil.requestAsync(forumActivity, url, formBody, consumer, errorConsumer);
    }
    /**
     * Shared by the nickname, email and password changes. On code 200 the key, compared without
     * regard to case, picks the update: nickname sets the text view, the activity title and the
     * preference; email sets the text view and the preference; password only shows a toast.
     */
    private void postRequest(View drawerView, RequestBody formBody, String url, String key, String etValue) {
        WeakReference<ForumActivity> forumActivityWeakReference = new WeakReference<>(forumActivity);
        // The view from onViewCreated is held weakly like the activity, so it is not kept alive
        // past its lifetime by a pending request.
        WeakReference<View> drawerViewWeakReference = new WeakReference<>(drawerView);
        Consumer<byte[]> consumer = (byte[] data) -> {
            KProgressHUD.dismissStatic(forumActivityWeakReference.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(data);
            if (jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    Runnable runnable = () -> {
                        SharedPreferences userPreferences = forumActivityWeakReference.get().getSharedPreferences("user", Context.MODE_PRIVATE);
                        if (key.equalsIgnoreCase("Nickname")) {
                            TextView nicknameTextView = drawerViewWeakReference.get().findViewById(R.id.tv_nickname);
                            nicknameTextView.setText(etValue);
                            forumActivityWeakReference.get().setTitle(etValue);
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.putString("nickname", etValue);
                            editor.apply();
                        } else if (key.equalsIgnoreCase("Email")) {
                            TextView emailTextView = drawerViewWeakReference.get().findViewById(R.id.tv_email);
                            emailTextView.setText(etValue);
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.putString("email", etValue);
                            editor.apply();
                        } else if (key.equalsIgnoreCase("Password")) {
                            Toast.makeText(forumActivityWeakReference.get(), getString(R.string.modified_success), Toast.LENGTH_SHORT).show();
                        }
                    };
                    forumActivityWeakReference.get().runOnUiThread(runnable);
                } else {
                    String msg = jsonObject.optString("msg");
                    // For example, code 400 with msg "taken" shows the two lines "Error code:400"
                    // and "taken".
                    String errorMessage ="Error code:" + code + "\n" + msg;
                    Runnable runnable = () -> {
                        Toast.makeText(forumActivityWeakReference.get(), errorMessage, Toast.LENGTH_SHORT).show();
                    };
                    forumActivityWeakReference.get().runOnUiThread(runnable);
                }
            }
        };
        Consumer<String> errorConsumer = (String err) -> {
            KProgressHUD.dismissStatic(forumActivityWeakReference.get());
            // Transport errors show in a snackbar here, while the upload and delete paths use a
            // toast.
            Util.snackOnUiThread(forumActivityWeakReference.get(), null, err, true, Snackbar.LENGTH_LONG);
        };
        KProgressHUD.showOnUniThread(forumActivity);
        HttpUtil.requestAsync(forumActivity, url, formBody, consumer, errorConsumer);
    }

    /**
     * After confirmation it clears all stored user data, then resetUserInfo blanks the views from
     * the now-empty preferences, and finally the hosting activity is finished.
     */
    private void clickLogout(View drawerView) {
        DialogInterface.OnClickListener okListener = (dialog, which) -> {
            SharedPreferences userPreferences = forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
            userPreferences.edit().clear().apply();
            resetUserInfo(drawerView);
            forumActivity.finish();
        };
        AndroidUtils.showDialogYesNo(forumActivity, R.string.sign_out, R.string.logout_confirm, true, true, okListener);
    }
}
