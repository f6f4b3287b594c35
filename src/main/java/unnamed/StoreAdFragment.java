/*
 * Builds a page inviting the user to the store, with text derived from the current difficulty and
 * from the pager. createContentView fills the message with a count summed over the levels above
 * the current one, and the title with an amount chosen by level. It then wires tagged controls to
 * AdClickListener. The listener maps tags to pager actions, while tag 4 opens StoreActivity for a
 * result; it holds the fragment weakly and is cleared in onDestroyView.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.base.StoreActivity;

import java.lang.ref.WeakReference;

public final class StoreAdFragment extends PageFragment {

    private ImageView iconView;
    private TextView titleView, messageView;
    private Button actionButton;

    private View positiveButton, negativeButton;
    private CardView cardView;

    private AdClickListener clickListener;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.vocabulary_card_store_invite, container, false);
        clickListener = new AdClickListener(this);

        cardView = (CardView) view.findViewById(R.id.ma_card_view_content);

        iconView = (ImageView) view.findViewById(R.id.ma_popup_store_img);
        titleView = (TextView) view.findViewById(R.id.ma_popup_store_ttl);
        messageView = (TextView) view.findViewById(R.id.ma_popup_store_msg);
        actionButton = (Button) view.findViewById(R.id.ma_popup_store_btn);

        // Tag 4 makes AdClickListener open the store instead of calling the pager.
        actionButton.setTag(4);
        actionButton.setOnClickListener(clickListener);

        // Level 3 is treated as the top: no message or title is shown at level 3 or above.
        int currentLevel = AppGlobal.getInstance().preferences.getDifficulty();
        Word w = null;

        if (pagerRef.get() != null) w = pagerRef.get().getCurrentItem();

        // The message needs a level below the top, a live pager and a current item, whose
        // translation is placed in the text.
        if (currentLevel < 3 && pagerRef.get() != null && w != null) {
            int locked = 0;

            // Sums getPageIndex over every higher level: at level 1 it adds the values for levels
            // 2 and 3.
            for (int i = currentLevel + 1; i <= 3; i++) {
                locked += pagerRef.get().getPageIndex(i);
            }

            // Shown only for a positive sum; otherwise INVISIBLE, which keeps its space in the
            // layout.
            if (locked > 0) {
                messageView.setText(String.format(AndroidUtils.getCurrentLocale(), getString(R.string.ad_invite_yavoc),
                        locked, w.translation));

                messageView.setVisibility(View.VISIBLE);
            } else messageView.setVisibility(View.INVISIBLE);
        } else messageView.setVisibility(View.INVISIBLE);

        if (currentLevel < 3) {
            // Amount by level: 2 gives 3000, 1 gives 5000, and 0 or below gives 5000 + 1000 =
            // 6000.
            int ammount = 3000;

            if (currentLevel < 2) ammount = 5000;

            if (currentLevel <= 0) {
                ammount += 1000;
            }

            // Formatted with the current locale, using the label for level 3.
            titleView.setText(String.format(AndroidUtils.getCurrentLocale(), getString(R.string.all_learnmore_msg), Integer.toString
                            (ammount),
                    AndroidUtils.getLevelLabel(getActivity(), 3)));
        } else titleView.setVisibility(View.INVISIBLE);

        positiveButton = view.findViewById(R.id.ma_popup_left_button);
        positiveButton.setTag(0);
        positiveButton.setOnClickListener(clickListener);

        negativeButton = view.findViewById(R.id.ma_popup_right_button);
        negativeButton.setTag(1);
        negativeButton.setOnClickListener(clickListener);

        positiveButton.setOnTouchListener(touchListener);
        negativeButton.setOnTouchListener(touchListener);

        // Tag 2 routes the fullscreen area to onClose; the area is shown only in landscape.
        View adContainerAlt = view.findViewById(R.id.ma_popup_ad_fullscreen);
        adContainerAlt.setTag(2);
        adContainerAlt.setOnClickListener(clickListener);

        if (!AndroidUtils.isLandscape(getActivity())) adContainerAlt.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        iconView = null;

        titleView = null;
        messageView = null;
        actionButton = null;

        positiveButton = null;
        negativeButton = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the weak reference makes clicks that arrive after the view is destroyed do
        // nothing.
        if (clickListener != null) {
            clickListener.cardRef.clear();
            clickListener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    static final class AdClickListener implements View.OnClickListener {
        final WeakReference<StoreAdFragment> cardRef;

        public AdClickListener(StoreAdFragment fragment) {
            this.cardRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            if (cardRef.get() != null) {
                StoreAdFragment fragment = cardRef.get();
                // The tag must be an Integer; unknown indexes fall through to default and are
                // ignored.
                int index = (Integer) view.getTag();

                switch (index) {
                    case 0:
                        fragment.pagerRef.get().onPhonemesClicked(fragment.position);
                        break;
                    case 1:
                        fragment.pagerRef.get().onSpeechClicked(fragment.position);
                        break;
                    case 2:
                        fragment.pagerRef.get().onClose();
                        break;
                    case 4:
                        // Started from the activity with request code 15, so that activity
                        // receives the result; the extras carry the placement ordinal and a true
                        // "startIAB" flag.
                        Intent i = new Intent(fragment.getActivity(), StoreActivity.class);
                        i.putExtra("pSource", Game.PlacementType.VOCAB_OUR_AD.ordinal());
                        i.putExtra("startIAB", true);
                        fragment.getActivity().startActivityForResult(i, 15);
                        break;
                    default: break;
                }
            }
        }
    }
}
