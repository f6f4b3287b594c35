/*
 * Shows help content as an expandable list. populate splits the given text into groups through
 * HelpContent and loads each kept group's samples as its children. Child rows render the sample
 * text as HTML, with spans between slashes colored in the adapter's text color. Every row and play
 * button is tagged with its item id and given the one shared click listener. Views are inflated
 * from a weakly held context, and once that context is gone the view methods return null.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HtmlExpandableAdapter extends BaseExpandableListAdapter {

    public List<HelpContent.HelpGroup> groups;
    public SparseArray<List<HelpContent.HelpChild>> children;

    public final WeakReference<Context> contextRef;
    private final int textColor;

    public View.OnClickListener clickListener;

    public HtmlExpandableAdapter(Context context, HelpContent.HelpSource data, String text, View.OnClickListener clickListener) {
        this.contextRef = new WeakReference<>(context);
        this.clickListener = clickListener;
        populate(data, text);
        this.textColor = AndroidUtils.getCompatColor(context.getResources(), R.color.text_203d54);
    }

    private void populate(HelpContent.HelpSource data, String text) {
        children = new SparseArray<>(text.length());
        groups = new ArrayList<>(text.length());

        int index = 0;
        for (HelpContent.HelpGroup p : HelpContent.splitPhonemes(data, text)) {
            // Groups with a negative id are dropped. Children are keyed by a separate counter, so
            // group position n and children key n always name the same group even after skipped
            // entries.
            if (p.id >= 0) {
                groups.add(p);
                children.append(index, data.getSamples(p.id));
                index++;
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition).id;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Context c = contextRef.get();

        if (c != null) {
            final View view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With no parent given, the attach flag has no effect and the layout's root layout
                // parameters are not applied.
                view = inflater.inflate(R.layout.item_sample, null, true);
            } else {
                view = convertView;
            }

            final HelpContent.HelpChild item = (HelpContent.HelpChild)getChild(groupPosition, childPosition);

            TextView titleView = (TextView)view.findViewById(R.id.title);
            ImageButton player = (ImageButton)view.findViewById(R.id.player);

            // Wrap text between slashes in a colored font tag
            String text = item.text,
                    phonemeStyleOpen = "<font color=\"#"
                            + String.format("%06x", textColor).substring(2).toUpperCase(Locale.ROOT) + "\">",
                    phonemeStyleClose = "</font>";

            // The font color is textColor in hex without its alpha byte: for 0xFF112233, %06x
            // gives ff112233 and substring(2) keeps 112233, which is then upper-cased. Each slash
            // is swapped in turn for the opening or the closing tag, so in "a /x/ b" only x is
            // colored.
            StringBuilder sb = new StringBuilder(text);
            boolean isHighlight = true;
            for (int i = 0; i < sb.length(); i++) {
                if (sb.charAt(i) == '/') {
                    sb.replace(i, i + 1, isHighlight ? phonemeStyleOpen : phonemeStyleClose);
                    // Jumping past the inserted tag stops the loop from reading the slash inside
                    // the closing tag as another delimiter.
                    i += isHighlight ? phonemeStyleOpen.length() : phonemeStyleClose.length();
                    isHighlight = !isHighlight;
                }
            }

            text = sb.toString();
            titleView.setText(Html.fromHtml(text));

            // The row and its play button carry the same child id as tag and share clickListener,
            // so one handler serves both.
            player.setTag(item.id);
            view.setTag(item.id);
            view.setOnClickListener(clickListener);
            player.setOnClickListener(clickListener);

            return view;
        } else {
            return null;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).id;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context c = contextRef.get();
        if (c != null) {

            final View view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Unlike child rows, group rows inflate against the parent without attaching, so
                // their layout parameters are kept.
                view = inflater.inflate(R.layout.item_group_sample, parent, false);
            } else {
                view = convertView;
            }

            TextView titleView = (TextView)view.findViewById(R.id.title);
            ImageButton player = (ImageButton)view.findViewById(R.id.player);

            final HelpContent.HelpGroup item = (HelpContent.HelpGroup)getGroup(groupPosition);

            titleView.setText(item.symbol);

            player.setTag(item.id);
            view.setTag(item.id);
            // On group rows, only the play button gets the shared listener.
            player.setOnClickListener(clickListener);

            return view;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
