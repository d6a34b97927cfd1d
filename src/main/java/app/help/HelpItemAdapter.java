/*
 * Adapts a list of title strings to help-list rows and uses per-row divider views so the rows look
 * like one grouped block. The first row opens the block, the last row closes it, and the optional
 * top margin divider can be turned off. Callers use it both as a ListView adapter and by calling
 * getView directly to build standalone rows.
 */
package app.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

import java.util.List;

public class HelpItemAdapter extends BaseAdapter {

    private List<String> items;
    private Context context;
    /**
     * When false, only the top margin divider on the first row is suppressed. The other dividers
     * behave the same either way.
     */
    private boolean showTopDivider=true;
    
    public HelpItemAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }  

    public HelpItemAdapter(Context context, List<String> items, boolean divider) {
        this.items = items;
        this.context = context;
        this.showTopDivider=divider;
    }

	@Override
	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		return count;
	}

	/**
	 * This always returns null and getItemId always returns 0, so callers must look up row data by
	 * position in their own list.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}         

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_help_centre, null);
		}
		((TextView) convertView.findViewById(R.id.item_help_centre_title))
				.setText(items.get(position));
		// These three dividers are reset to GONE on every call because a recycled convertView may
		// still show the dividers set for a previous position. Each branch below sets b1 itself.
		convertView.findViewById(R.id.account_home_item_divider_martop)
				.setVisibility(View.GONE);
		convertView.findViewById(R.id.account_home_item_divider_b2)
				.setVisibility(View.GONE);
		convertView.findViewById(R.id.account_home_item_divider_t)
				.setVisibility(View.GONE);
		// the first row draws the top dividers, the last row the closing bottom divider
		if (position == 0) {
			if(showTopDivider)
			convertView.findViewById(R.id.account_home_item_divider_martop)
					.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.account_home_item_divider_t)
					.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.account_home_item_divider_b1)
					.setVisibility(View.VISIBLE);
			// A single row is both first and last, so it swaps b1 for the closing b2. Example with
			// three rows: row 0 shows martop, t and b1; row 1 shows b1; row 2 shows b2 only.
			if (items.size()==1) {
				convertView.findViewById(R.id.account_home_item_divider_b1)
				.setVisibility(View.GONE);
                convertView.findViewById(R.id.account_home_item_divider_b2)
                .setVisibility(View.VISIBLE);
			}
		}else if (position == items.size() - 1) {
			convertView.findViewById(R.id.account_home_item_divider_b1)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.account_home_item_divider_b2)
					.setVisibility(View.VISIBLE);

		} else {
			convertView.findViewById(R.id.account_home_item_divider_b1)
					.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
