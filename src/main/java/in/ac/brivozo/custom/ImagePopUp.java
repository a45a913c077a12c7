/*
 * Shows one Base64-encoded image in a dialog: newInstance puts the string in the fragment's
 * arguments, and onCreateView decodes it into a bitmap on a plain ImageView whose bounds follow
 * the picture.
 */
package in.ac.brivozo.custom;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog that shows a Base64 image in full.
 */
public class ImagePopUp extends DialogFragment {

    public static ImagePopUp newInstance(String image) {
        ImagePopUp imagePopUp = new ImagePopUp();
        Bundle arg = new Bundle();
        // Arguments are restored when the system recreates the fragment, so the image survives
        // that.
        arg.putString("image", image);
        imagePopUp.setArguments(arg);
        return imagePopUp;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        // A missing key gives "", which decodes to no bytes; decodeByteArray then returns null and
        // the view stays blank.
        byte[] image = Base64.decode(requireArguments().getString("image", ""), Base64.DEFAULT);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        return imageView;
    }
}
