/*
 * Binds a list of PurchaseItem entries to ListView rows, each showing an optional icon, the item
 * name and a formatted coin price. The items and imagePaths lists are read at the same position,
 * so they must line up one to one, while getCount uses only the items size. getView reuses
 * recycled rows through a ViewHolder kept in the view tag. For each row, loadItemBitmap loads the
 * icon on the calling thread.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.service.ImageDownloader;
import com.norratro.webapi.PurchaseItem;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * アイテムを表示するListView用のAdapter
 */
public class CoinItemAdapter extends BaseAdapter {
	
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Held as passed in, not copied; entry i pairs with entry i of imagePaths.
	 */
	private final ArrayList<PurchaseItem> items;
	private final ArrayList<String> imagePaths;
	
	@Override
	public Object getItem( final int position ) {
		return this.getItemAt(position);
	}
	
	public CoinItemAdapter(final Context context, ArrayList<PurchaseItem> items, ArrayList<String> imagePaths) {
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.imagePaths = imagePaths;
	}
	
	public int getCount() {
		return this.items.size();
	}

	public PurchaseItem getItemAt( int position ) {
		return this.items.get(position);
	}

	public long getItemId( int position ) {
		// The position doubles as the row id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent ) {
		final View view;
		final ViewHolder holder;
		
		// With no recycled row, a new one is inflated and its child views are looked up once and
		// cached in a ViewHolder tag. Recycled rows read the holder back from the tag instead.
		if ( null == convertView ) {
			view = this.inflater.inflate( GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_item"), null);
			
			final ImageView icon = (ImageView)view.findViewById( GgeeSdk.getInstance().getResourceId("R.id.ggee_icon") );
			final TextView nameView = (TextView)view.findViewById( GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name") );
			final TextView coinQuantityView = (TextView)view.findViewById( GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity") );
			
			holder = new ViewHolder();
			holder.icon = icon;
			holder.nameView = nameView;
			holder.coinQuantityView = coinQuantityView;
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)convertView.getTag();
		}
		
		PurchaseItem item = this.getItemAt(position);

		final Bitmap bitmap = loadItemBitmap(position);
		// When no bitmap results, the icon is hidden with GONE so a recycled row does not keep the
		// image from its earlier position.
		if(bitmap!=null){
		holder.icon.setVisibility(View.VISIBLE);
		holder.icon.setImageBitmap(bitmap);
		}else{
			holder.icon.setVisibility(View.GONE);
		}
		holder.nameView.setText(item.getName());
		
		// ★単位は決め打ち
		final String price = String.format( this.context.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), item.getCoinPrice());
		holder.coinQuantityView.setText(price);
		
		return view;
	}
	
	/**
	 * Returns null for a null or empty path. If AssetUtil maps the path to an asset, the decoded
	 * asset is returned; an exception there is printed and loading goes on. Next the bytes from
	 * ImageDownloader are decoded. If that gives no bitmap, the path is decoded as a local file
	 * and that result, possibly null, is returned.
	 */
	private Bitmap loadItemBitmap(int position) {
		
		final String filePath =imagePaths.get(position);
		
		RuntimeLog.d("filePath:" + filePath);
		
		final Bitmap bitmap;
		if(filePath!=null&&filePath.length()!=0)
		{
			String asset = AssetUtil.getAssetPath(filePath); 
			if(asset!=null){
				//assetsの場合はこっち
				final AssetManager as = context.getResources().getAssets();
				try {
					InputStream is = as.open(asset);
					// The finally closes the stream even when decoding throws; the outer catch
					// also covers a failed open.
					try {
						return BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//サーバーの画像これはAssetsじゃない
			byte[] bitmapData = ImageDownloader.getImageData(filePath);
			if( bitmapData != null ) {
				bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
			} else {
				bitmap = null;
			}

			if( bitmap == null ){
				return BitmapFactory.decodeFile(imagePaths.get(position));
			}
		}else{
			bitmap = null;
		}
		
		return bitmap;
	}
	
	private static class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView coinQuantityView;
	}
	
}
