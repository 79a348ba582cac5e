/*
 * Binds a list of PaidItemInfo entries to list rows, reusing recycled row views through a
 * ViewHolder stored in the view's tag. Each row's expiration text and price label depend on the
 * item's sell type. The row's icon is loaded by FeaturedActivity's shared image loader using its
 * shared display options.
 */
package com.obnorix.buyproduct.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.utils.SessionData;

import java.util.List;

public class PaidItemListViewAdapter extends BaseAdapter {
	private List<PaidItemInfo> mList;
	Context context;

	public PaidItemListViewAdapter(Context context, List<PaidItemInfo> items) {
		this.context = context;
		mList = items;
	}

	private class ViewHolder {
		TextView ownerText;
		TextView productNameText;
		TextView expirationDateText;
		TextView priceText;
		ImageView imageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// An empty item is used when the list is null or shorter than position, so the row renders
		// blank instead of throwing.
		PaidItemInfo rowItem = new PaidItemInfo();
		if (mList != null && mList.size() > position)
			rowItem = (PaidItemInfo) mList.get(position);
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// The font product type gets its own row layout; the same view ids are looked up in
			// both layouts.
			if (SessionData.PRODUCT_TYPE == "font")
				convertView = mInflater.inflate(R.layout.paid_item_info_font, null);
			else
				convertView = mInflater.inflate(R.layout.paid_item_info, null);
			holder = new ViewHolder();
			holder.ownerText = (TextView) convertView.findViewById(R.id.ownerText);
			holder.productNameText = (TextView) convertView.findViewById(R.id.productNameText);
			holder.expirationDateText = (TextView) convertView.findViewById(R.id.expirationDateText);
			holder.priceText = (TextView) convertView.findViewById(R.id.priceTextView);
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
			// Clears the old icon so a recycled row does not show the previous item's image while
			// the new one loads.
			holder.imageView.setImageDrawable(null);
		}

		String sellType = rowItem.getSellType();
		ALog.i("Adapter", sellType);

		holder.ownerText.setText(rowItem.getOwner());
		holder.productNameText.setText(rowItem.getProductName());

		String expirationDateString = context.getResources().getString(R.string.expiration_date);
		String permanentlyString = context.getResources().getString(R.string.forever);
		String dateString = context.getResources().getString(R.string.days);

		// Any other sell type shows no expiration text.
		holder.expirationDateText.setText("");
		// Timed sell types show the stored duration; for example, an expiration of 30 yields the
		// expiration label, a space, 30, and then the days label with no space before it.
		if ("free".equals(sellType) || "sell".equals(sellType))  {
			holder.expirationDateText.setText(expirationDateString + " " + rowItem.getExprirationDate() + dateString);
		}
		// Permanent sell types replace the duration with the forever label.
		if ("free_forever".equals(sellType) || "sell_forever".equals(sellType)) {
			holder.expirationDateText.setText(expirationDateString + " " + permanentlyString);
		}

		// Only paid types show a price, falling back to the paid label when none is stored; free
		// types, unknown types and null all show the free label.
		if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
			if (rowItem.getPrice() != null)
				holder.priceText.setText(rowItem.getPrice());
			else
				holder.priceText.setText(context.getResources().getString(R.string.paid));
		} else
			holder.priceText.setText(context.getResources().getString(R.string.free));
		FeaturedActivity.getImageLoader().displayImage(rowItem.getImageUrl(), holder.imageView, FeaturedActivity.sOptions);

		return convertView;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
