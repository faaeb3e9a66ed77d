/*
 * Shows a modal star rating dialog that reports to the host activity, which must implement
 * Listener. Fractional ratings are rounded up to whole stars, and the submit button stays disabled
 * and dimmed until at least one full star is set. Submitting passes the whole-star rating to the
 * listener before dismissing, and the listener is told of dismissal when the fragment detaches.
 */
package app.feedback;

import com.alsaro.faxreceive.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alsaro.AppCore;
import com.alsaro.AppLog;



public class RatingDialogFragment extends DialogFragment {
    public interface Listener {
        void onRatingSubmitted(int rating);

        void onDismissed();
    }

    /**
     * Set in onAttach from the context; onAttach throws if the context does not implement
     * Listener.
     */
    private Listener listener;
    private RatingBar ratingBar = null;
    private Button submitButton = null;

    @Override
    public void onDetach() {
        super.onDetach();
        listener.onDismissed();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstances) {
        Dialog dialog = new Dialog(getActivity(), R.style.rating_dialog) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                // Dismisses explicitly, so back closes the dialog even though the fragment is made
                // non-cancelable below.
                dismiss();
            }
        };

        dialog.setTitle("test");
        dialog.setContentView(R.layout.dialog_rating);
        dialog.show();
        this.setCancelable(false);

        // If any required control is missing, the error is logged and the dialog is returned
        // without its handlers.
        try {
            TextView txtTitle = dialog.findViewById(R.id.ratingTitle);
            ratingBar = dialog.findViewById(R.id.ratingBar);
            submitButton = dialog.findViewById(R.id.submitButton);
            txtTitle.setText(getString(R.string.rating_prompt, AppCore.getInstance().getAppDisplayName()));
            this.updateSubmitButton();
            ratingBar.setOnTouchListener((view, event) -> {
                ratingBar.performClick();
                RatingDialogFragment.this.updateSubmitButton();
                return false;
            });
            ratingBar.setOnRatingBarChangeListener((bar, value, userTouch) -> {
                // if we find a fractional value, we want to adjust the input
                int valueInt = (int)(value + 0.999);
                int valueLow = (int)(value + 0.001); // if identical, we have an integer rating
                if (valueInt != valueLow) {
                    ratingBar.setRating(valueInt);
                }
                RatingDialogFragment.this.updateSubmitButton();
            });
            submitButton.setOnClickListener(view -> {
                if (ratingBar != null) {
                    // Rounds up the same way, so any fractional rating still submits as the next
                    // whole star.
                    int rating = (int)(ratingBar.getRating() + 0.999);
                    RatingDialogFragment.this.listener.onRatingSubmitted(rating);
                }
                RatingDialogFragment.this.dismiss();
            });
        } catch (Exception ex) {
            AppLog.errorFor(this, "Failed to find required controls: " +
                    ex.getMessage(), ex);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public static RatingDialogFragment newInstance() {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateSubmitButton() {
        int rating = 0;
        if (ratingBar != null) {
            // The small offset covers float error just below a whole value; a half star of 0.5
            // truncates to 0 and keeps submit disabled.
            rating = (int)(ratingBar.getRating() + 0.001);
        }
        if (this.submitButton != null) {
            this.submitButton.setEnabled(rating > 0);
            this.submitButton.setAlpha(rating > 0 ? 1.0f : 0.3f);
        }
    }
}
