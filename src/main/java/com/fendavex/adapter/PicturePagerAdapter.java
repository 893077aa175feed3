/*
 * Pages through local photos, one page per map in the list given to the constructor, using each
 * map's "path" entry. Page views are cached by position, the bitmap is decoded when a page is
 * instantiated and cleared when it is destroyed, and POSITION_NONE makes a refresh rebuild every
 * page. The list reference is kept, so getCount follows later changes to it.
 */
package com.fendavex.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendavex.easyring.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PicturePagerAdapter extends PagerAdapter {
	private Activity _context;
	private LayoutInflater _inflater;
	private ArrayList<Map<String, Object>> array = null;
	private HashMap<Integer, View> _viewMap = null;
	
	public PicturePagerAdapter(Activity context, ArrayList<Map<String, Object>> photoArray) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		array = photoArray;
		_viewMap = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (_viewMap.containsKey(position)) {
            View v = _viewMap.get(position);
            ImageView imageViewPhoto = v.findViewById(R.id.image_picture);
            imageViewPhoto.setImageBitmap(null);
            
            container.removeView(v);
        }
    }

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
        if (_viewMap.containsKey(position)) {
            v = _viewMap.get(position);
        } else {
            v = _inflater.inflate(R.layout.pager_item_picture, null);
            _viewMap.put(position, v);
        }

        ImageView imageViewPhoto = v.findViewById(R.id.image_picture);
        Map<String, Object> map = array.get(position);
        String photoPath = (String)map.get("path");
        Bitmap bitmap = getBitmap(photoPath);
        imageViewPhoto.setImageBitmap(bitmap);
        
        container.addView(v);
        return v;
	}
	
	/**
	 * Decodes in two passes: first only the bounds, then the pixels. Images wider than 1440 are
	 * halved, so a 2560-wide photo loads at 1280 wide. A missing file or any exception returns
	 * null, which leaves the page blank.
	 */
	private Bitmap getBitmap(String path) {
		Bitmap result = null;
		
		try {
			File file = new File(path);
			if(file.exists()) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, op);
				
				Log.i("Picture", String.format("W:%d H:%d Path:%s", op.outWidth, op.outHeight, path));
				
				if(op.outWidth > 1440) {
					op.inSampleSize = 2;
				} else {
					op.inSampleSize = 1;
				}

				op.inInputShareable = true;
				op.inJustDecodeBounds = false;
				op.inPurgeable = true;
				result = BitmapFactory.decodeFile(path, op);
			}
		} catch(Exception e) {
		}
		
		return result;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
