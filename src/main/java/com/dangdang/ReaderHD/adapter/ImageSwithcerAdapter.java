/*
 * Feeds a looping image gallery from a list of image urls: getCount reports Integer.MAX_VALUE for
 * any non-empty list, and every position is folded back with position % size. Each row shows the
 * cached image or the default cover and requests a 708*280 image on a miss. mHandler later finds
 * the ImageView tagged with that url and sets the downloaded drawable. getView also reports the
 * folded index to the home activity.
 */
package com.dangdang.ReaderHD.adapter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreHomeActivity;
import com.dangdang.ReaderHD.network.command.ResourceManager;

import java.util.List;

/**
 *  图片切换的时候，设置适配器
 *
 */
public class ImageSwithcerAdapter extends BaseAdapter {

	private BookStoreHomeActivity mContext;
	private Drawable mDefaultCover = null;// default image 
	private List<String> mImageUrls;
	private View mGuideGallery;
	private ResourceManager mResManager;

	
	public ImageSwithcerAdapter(View viewgroup,List<String> imageUrls,BookStoreHomeActivity context,Drawable drawable ){
		mImageUrls=imageUrls;
		mContext=context;
	    mDefaultCover= drawable;
	    mGuideGallery=viewgroup;
	    mResManager = ResourceManager.getManager();

	}

	/**
	 * Empties the same list object that was passed to the constructor and drops the default cover;
	 * getCount then returns 0.
	 */
	public void clear(){
		if(mImageUrls!=null){
			mImageUrls.clear();
		}
		mDefaultCover=null;
	}
	
	@Override
	public int getCount() {
		// Integer.MAX_VALUE makes the gallery appear endless. For example, with 3 urls, position 7
		// shows url 7 % 3 = 1.
		return  mImageUrls.size()<=0?0:Integer.MAX_VALUE;
	}
    
	@Override
	public Object getItem(int position) {
		return  mImageUrls.get(position% mImageUrls.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cacheview;
		if (convertView == null) {
			cacheview = LayoutInflater.from(mContext).inflate(R.layout.item, null);
			Gallery.LayoutParams params=new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			cacheview .setLayoutParams(params);
			ImageView imageview = (ImageView) cacheview.findViewById(R.id.gallery_image);
			cacheview.setTag(imageview);
		} else {
			cacheview = convertView;
		}	
		// 加载网络图片
		
		ImageView imageview = (ImageView) cacheview .findViewById(R.id.gallery_image);

		// 获取网络的图片
		this.getImage(imageview,mImageUrls.get(position % mImageUrls.size()));
		// This url tag is what mHandler searches for when the download finishes.
		imageview.setTag(mImageUrls.get(position% mImageUrls.size()));
		imageview.setScaleType(ImageView.ScaleType.FIT_XY);
		
		if(mImageUrls.size()>0){
			// Tells the activity which of the urls this row shows.
			mContext.changePointView(position % mImageUrls.size());
		}
		return cacheview;
	}

	
	private void getImage(ImageView img,String imgUrl){
		Drawable drawable = mResManager.getImageFromCache(imgUrl);
		img.setTag(imgUrl);
		if (drawable != null) {
			img.setImageDrawable(drawable);
		} else {
			img.setImageDrawable(mDefaultCover);
			mResManager.getImageFromNet(imgUrl, "708*280", 0, null,
					mDrawableL);
		}
	}
	
	
	/**
	 * Runs when a fetch ends. Only non-null drawables are posted, as message 0, the only case the
	 * handler handles.
	 */
	final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
		
		@Override
		public void onFinish(String url, Drawable drawable) {
			if(drawable!=null){
				Message msg =new Message();
				msg.what=0;
				msg.obj=new ImageHolder(url, drawable);
				mHandler.sendMessage(msg);
			}
		}
	};
	
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					System.gc();
					ImageHolder h=(ImageHolder) msg.obj;
					// Looks up the view by its url tag. If it is no longer in the gallery the
					// lookup gives null, the next call throws, and the catch drops the update.
					View item =mGuideGallery.findViewWithTag(h.url);
					ImageView img = (ImageView) item.findViewById(R.id.gallery_image);
					img.setImageDrawable(h.drawable);
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}; 
	
 /**
  * Pairs a downloaded drawable with its url for the handler.
  */
 public	static  class ImageHolder{
		String url;
		Drawable drawable;
		public ImageHolder(String url,Drawable drawable){
			this.url=url;
			this.drawable=drawable;
		}
	}



}
