/*
 * Turns a list of NavigationItem objects into menu rows, one freshly inflated row per getView
 * call. Each row gets a fixed red background, a divider hidden on the first row, and indentation
 * chosen by whether the item is a header. Notification rows show the badge text stored by
 * setMessagesBadge. The child-selection row reads the children and the current selection from
 * UserSettings and lists the selectable children in a collapsible panel. Tapping a child is handed
 * to the NavigationAdapterAction given to the constructor.
 */
package com.garletra.redkite.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garletra.redkite.R;
import com.garletra.redkite.data.ActionType;
import com.garletra.redkite.data.Kids;
import com.garletra.redkite.data.NavigationItem;
import com.garletra.redkite.data.UserSettings;
import com.garletra.redkite.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends ArrayAdapter{
    private String TAG = getClass().getSimpleName();
    Context context;
    int resource;
    private LayoutInflater mInflater;
    /**
     * Text for the badge on notification rows. Both "" and "0" hide the badge, and any other text
     * is shown as it is.
     */
    String messagesBadge = "0";
    /**
     * Both margins are converted once in the constructor with Utils.dpToPx, from 20 and 44. The 20
     * value indents header rows, and the 44 value indents all other rows.
     */
    float TwentyDP = 0;
    float FortyFourDP = 0;
    private NavigationAdapterAction navigationAdapterAction;

    public NavigationAdapter(Context _context, NavigationAdapterAction _navigationAdapterAction, int _resource, List items) {
        super(_context, _resource, items);
        resource = _resource;
        context =_context;
        navigationAdapterAction =_navigationAdapterAction;
        mInflater = LayoutInflater.from(_context);
        TwentyDP = Utils.dpToPx(_context, 20);
        FortyFourDP = Utils.dpToPx(_context, 44);

    }

    /**
     * Only stores the text. The badge is read inside getView, so rows that are already built keep
     * the old value until they are built again.
     */
    public void setMessagesBadge(String messagesBadge) {
        this.messagesBadge = messagesBadge;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {
        final NavigationItem navbarItem;
         View rowView ;
        navbarItem = (NavigationItem)getItem(position);

        // Only the child-selection row uses the layout that holds the pick_child panel and the
        // right arrow.
        if (navbarItem.action == ActionType.SELECT_CHILD) {
            rowView = mInflater.inflate(R.layout.row_navigation_row_pick_child, null);
        }
        else
        {
            rowView = mInflater.inflate(R.layout.row_navigation_row, null);
        }

        ViewHolder holder = new ViewHolder();
        holder.title= rowView.findViewById(R.id.txtheader);
        holder.bgView = rowView.findViewById(R.id.itemClearUser);
        holder.imgView = rowView.findViewById(R.id.iconClearUser);



        holder.bgView.setBackgroundColor(0xffbc2327);

        View divider = rowView.findViewById(R.id.divider);
        // Uses INVISIBLE rather than GONE, so the first row keeps the divider's space and stays
        // the same height as the other rows.
        divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) holder.imgView.getLayoutParams();
        // A header gets 20 on both sides of the divider and 20 before the icon. Any other row gets
        // 44 on the left, with 20 still on the divider's right, so it sits further in under its
        // header.
        if (navbarItem.isHeader) {
            dividerParams.setMargins((int) TwentyDP, 0, (int) TwentyDP, 0);
            imgParams.setMargins((int) TwentyDP, 0, 0, 0);
        } else {
            dividerParams.setMargins((int) FortyFourDP, 0, (int) TwentyDP, 0);
            imgParams.setMargins((int) FortyFourDP, 0, 0, 0);
        }
        divider.setLayoutParams(dividerParams);
        holder.imgView.setLayoutParams(imgParams);

        if (navbarItem.action == ActionType.NOTIFICATION) {
            TextView badge = rowView.findViewById(R.id.txtBadgeCount);

            // A badge text of "" or "0" removes the badge from the layout entirely.
            if (messagesBadge.equals("") || messagesBadge.equals("0"))
            {
                badge.setVisibility(View.GONE);
            }
            else {
                badge.setVisibility(View.VISIBLE);
                badge.setText(messagesBadge);
            }
        }
        rowView.setTag(holder);

        holder.imgView.setImageResource(navbarItem.imageViewResource);


        /// Select child
        if (navbarItem.action == ActionType.SELECT_CHILD) {
            final LinearLayout pickChild = rowView.findViewById(R.id.pick_child);
            final ImageView iconRight = rowView.findViewById(R.id.iconRight);
            UserSettings userSettings = new UserSettings(context.getApplicationContext());
            ArrayList<Kids> kidsList = userSettings.kids();
            // With exactly one child there is nothing to switch to. The arrow is hidden and no
            // toggle listener is attached.
            if (kidsList.size() == 1) {
                iconRight.setVisibility(View.GONE);
            }
            else
            {
                // One listener, shared by the title and the arrow, flips the panel. A visible
                // panel is hidden and the arrow changes to arrow_left. A hidden panel is shown and
                // the arrow changes to arrow_up.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pickChild.getVisibility() == View.VISIBLE)
                        {
                            iconRight.setImageResource(R.drawable.arrow_left);
                            pickChild.setVisibility(View.GONE);
                        }
                        else
                        {
                            iconRight.setImageResource(R.drawable.arrow_up);
                            pickChild.setVisibility(View.VISIBLE);
                        }
                    }
                };
                holder.title.setOnClickListener(listener);
                iconRight.setVisibility(View.VISIBLE);
                iconRight.setOnClickListener(listener);
            }


            // Clears any views the inflated layout put in the panel before the child names are
            // added.
            pickChild.removeAllViews();
            // An empty selected ID means no child is chosen. Every child is then listed, and the
            // row keeps the item's own title.
            if (userSettings.kidSelectedID().equals("")){
                for(final Kids kid: kidsList){

                    final TextView kidView =  new TextView(getContext());
                    kidView.setText(kid.firstName());
                    kidView.setTextColor(Color.WHITE);
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    kidView.setLayoutParams(params);
                    kidView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The adapter only reports which child was tapped. It does not change
                            // the stored selection here.
                            navigationAdapterAction.SelectChild(kid);
                        }
                    });
                    pickChild.addView(kidView);
                }
                holder.title.setText(navbarItem.title);
            }
            else
            {


                // When a child is selected, that child is left out of the list. For example, three
                // children with one selected give two names. The title becomes the first word of
                // the selected child's name, as returned by Utils.getFirstWord.
                for(final Kids kid: userSettings.kids()){

                    if (!userSettings.kidSelectedID().equals(kid.id)){
                        final TextView kidView =  new TextView(getContext());
                        kidView.setText(kid.firstName());
                        kidView.setTextColor(Color.WHITE);
                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        kidView.setLayoutParams(params);
                        kidView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                navigationAdapterAction.SelectChild(kid);
                            }
                        });
                        pickChild.addView(kidView);
                    }
                }
                holder.title.setText(Utils.getFirstWord(userSettings.kidSelectedName()));
            }
        }
        else
            holder.title.setText( navbarItem.title);
        return rowView;
    }

    /**
     * Collects the row's views. It is attached to the row as its tag after it is filled.
     */
    static class ViewHolder {
         ImageView imgView;
         TextView  title;
        TextView badge;
        RelativeLayout bgView;
    }
}
