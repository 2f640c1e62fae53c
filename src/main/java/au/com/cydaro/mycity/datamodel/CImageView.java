/*
 * Wraps a PhotoView as one slot in a singly linked chain of photo slots joined by next. A slot is
 * off (disabled, plain background), on (enabled, no-photo placeholder) or filled. setImage loads a
 * local file into this slot and switches the next slot on; removeImage clears this slot and shifts
 * later images back one slot each, so filled slots stay together at the front.
 */
package au.com.cydaro.mycity.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycityko.R;

import java.io.File;

public class CImageView {
	private CImageView	next = null;
	private PhotoView		imageView = null;
	private String		imagePath = null;		// 이미지 full 경로
	private boolean		bServerImage = false;	// 이미지 종류: true: server, false: local
	private String		imageName;
	
	public CImageView(PhotoView view)
	{
		imageView = view;
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Every slot starts disabled until a previous slot's setImage or shift turns it on.
		off();
	}
	
	public CImageView getNext(){ return next; }
	public void setNext(CImageView next) { this.next = next; }
	
	public PhotoView getImageView() { return imageView; }
	public void setImageView(PhotoView view) { imageView = view; }
	
	
	public void on()
	{
		imageView.setImageBitmap(null);
		imageView.setBackgroundResource(R.drawable.store_nophoto_default);
		imageView.setEnabled(true);
		
		imagePath = null;
	}
	
	public void off()
	{
		imageView.setImageBitmap(null);
		imageView.setBackgroundResource(R.color.photo_register_background_color);
		imageView.setEnabled(false);
		
		imagePath = null;
	}
	
	public boolean hasImage()
	{
		// Assumes the view's drawable is a BitmapDrawable; any other drawable type throws
		// ClassCastException.
		if (((BitmapDrawable)imageView.getDrawable()).getBitmap() != null )
			return true;
		else
			return false;
	}
	
	public void setImage(String path)
	{
		File 		fIn = new File(path);
		Bitmap 		bmp = null;
		BitmapFactory.Options options;
		
		try {
			if ( fIn.exists() && fIn.isFile()){
				options = new BitmapFactory.Options();
				options.inPurgeable = true;
				bmp = BitmapFactory.decodeFile(path, options);
			}

			// A missing file or a failed decode shows the photo_stack resource instead.
			if ( bmp != null )
				imageView.setImageBitmap(bmp);
			else
				imageView.setImageResource(R.drawable.photo_stack);
		}
		catch (Exception e){
			e.printStackTrace();
			imageView.setImageResource(R.drawable.photo_stack);
		}
		catch (Error e){
			imageView.setImageResource(R.drawable.photo_stack);
			throw e;
		}
		finally {
			// The finally block runs on every outcome, so the path and name are recorded and the
			// next slot is switched on even when decoding failed.
			imagePath = path;
			imageName = fIn.getName();
			bServerImage = false;
			if ( next != null )
			{
				next.on();
			}
		}
	}
	
	
	public void removeImage()
	{
		clear();
		shift();
	}
	
	public void clear()
	{
		imageView.setImageBitmap(null);
		imagePath = null;
		bServerImage = false;
		imageName = null;
	}
	
	public void shift()
	{
		Bitmap	bmp;
		
		if ( next != null )
		{
			// Example: slots A, B, C with B and C filled; removing A copies B into A, clears B,
			// then B copies from C and clears C, so the images move forward one slot.
			if ( next.hasImage() )		// 다음 이미지로 변경
			{
				bmp = ((BitmapDrawable)next.imageView.getDrawable()).getBitmap();
				imageView.setImageBitmap(bmp);
				imagePath = next.getImagePath();
				imageName = next.getImageName();
				bServerImage = next.bServerImage;
				next.clear();
				next.shift();
			}
			else		// 위치를 바꾼다
			{
				// When the next slot is empty, this slot becomes the placeholder and the next one
				// is disabled, leaving one enabled empty slot after the images.
				this.on();
				next.off();
			}
		}
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	
	
	public boolean isServerImage() {
		return bServerImage;
	}

	public void setServerImage(boolean bServerImage) {
		this.bServerImage = bServerImage;
	}
	
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
