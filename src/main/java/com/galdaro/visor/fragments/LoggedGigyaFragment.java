/*
 * Shows the logged-in social account's profile photo and username and offers profile and logout
 * buttons. The photo URL and username are read from shared preferences in onCreate, before
 * onCreateView builds the view from them. The profile button opens the profile fragment, either in
 * the detail pane or on top of the menu with a back-stack entry, depending on the activity's
 * detail-fragment flag. Logout calls the social login SDK.
 */
package com.galdaro.visor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.gigya.socialize.android.GSAPI;
import com.galdaro.R;
import com.galdaro.visor.activities.ProtecFragmentActivity;
import com.galdaro.visor.loginmanager.gigya.GigyaFragmentChooser;
import com.galdaro.visor.utils.SharedPreferencesWrapper;

public class LoggedGigyaFragment  extends Fragment implements View.OnClickListener{
    private static final String TAG = LoggedGigyaFragment.class.getSimpleName();
    /**
     * Read from the activity's static flag when the fragment is constructed, so a later change to
     * that flag does not affect this instance.
     */
    private boolean isDetailFragment = ProtecFragmentActivity.mHasDetailFragment;
    private String photoURL;
    private String username;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getUserInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logged_gigya_profile, container, false);
        setViewData(view);
        return view;
    }

    private void setViewData(View view) {

        final ImageView photoImageView = (ImageView) view.findViewById(R.id.logged_gigya_profile_imageView);
        final TextView usernameTextView = (TextView) view.findViewById(R.id.logged_gigya_profile_username_textView);

        // A null or empty URL skips loading, so the image view keeps its layout default.
        if (photoURL != null && !photoURL.isEmpty()){
            Glide.with(this).load(photoURL).asBitmap().centerCrop().into(new BitmapImageViewTarget(photoImageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    // The loaded bitmap is center-cropped by Glide and then wrapped in a circular
                    // drawable, giving a round avatar.
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(photoImageView.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    photoImageView.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        // The username view is made visible only when a non-empty name was stored.
        if (username != null && !username.isEmpty()){
            usernameTextView.setText(username);
            usernameTextView.setVisibility(View.VISIBLE);
        }

        Button profileButton = (Button) view.findViewById(R.id.logged_gigya_profile_button);
        Button logoutButton = (Button) view.findViewById(R.id.logged_gigya_logout_button);

        profileButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    private void getUserInfo() {
        photoURL = SharedPreferencesWrapper.getGigyaPhotoURL();
        username = SharedPreferencesWrapper.getGigyaUsername();
    }

    @Override
    public void onClick(View view) {
        Fragment fragment;

        switch(view.getId()){
            case R.id.logged_gigya_profile_button:
                fragment = GigyaFragmentChooser.getGigyaProfileFragment();
                // In the two-pane layout the profile replaces the detail pane under the tag
                // "Details" with no back-stack entry. Otherwise it is added over the menu
                // container and pushed on the back stack, so Back returns to this fragment.
                if (isDetailFragment) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_menu_details, fragment, "Details")
                            .commit();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_menu_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
                break;

            case R.id.logged_gigya_logout_button:
                // Only the SDK session is ended here; this fragment's view is left unchanged.
                GSAPI.getInstance().logout();
                break;
        }
    }
}
