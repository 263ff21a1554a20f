package ro.mimevan;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Class used to extract a picture from GalleryProvider
 *
 */
public class PictureFromGallery {
	ContentResolver resolver;
	Matrix orientation;
	int storedHeight;
	int storedWidth;
	String path;
	Uri uri;
	
	/**
	 * 
	 * @param uri - uri for the image from gallery 
	 * @param resolver - content resolver 
	 */
	public PictureFromGallery(Uri uri, ContentResolver resolver) {
		this.uri = uri;
		this.resolver = resolver;
	}
	
	/**
	 * 
	 * @return - true if getInformationFromMediaDatabase or getInformationFromFileSystem successfully retrieved the information.
	 */
	private boolean getInformation() {
		// The file system is tried only when the media database lookup fails.
		return getInformationFromMediaDatabase() || getInformationFromFileSystem();
	}
	
	/**
	 * Populate specific fields from MediaDatabase (path and orientation)
	 * @return - false if fails; true otherwise; PictureFromGallery fields path and orientation are populated
	 */
	private boolean getInformationFromMediaDatabase() {
		Cursor cursor = null;
		// ORIENTATION is stored in degrees, so it goes straight into setRotate.
		String filePathColumn[] = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION }; //Column to get

		try {
			cursor = resolver.query(uri, filePathColumn, null, null, null);
			if (cursor == null) {
				return false;
			} else {
				// Reads only the first row of the cursor.
				cursor.moveToFirst();
				
				// cursor
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				path = cursor.getString(columnIndex);

				// cursor again
				columnIndex = cursor.getColumnIndex(filePathColumn[1]);
				int orientation = cursor.getInt(columnIndex);
				
				this.orientation = new Matrix();
				this.orientation.setRotate(orientation);
		
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			return false;
		}
		return true;
	}
	
	/**
	 * Populate specific fields from FileSystem (path and orientation)
	 * @return - false if fails; true otherwise; PictureFromGallery fields path and orientation are populated
	 */
	private boolean getInformationFromFileSystem() {
		ExifInterface exif;
		int orientation;
		try {
			// The fallback treats the URI path as a file path and turns the EXIF orientation into
			// a matrix. A missing tag defaults to ORIENTATION_NORMAL, which gives the identity matrix.
			path = uri.getPath();
			
			if (path == null) return false;
			
			exif = new ExifInterface(path);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			this.orientation = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				this.orientation.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				this.orientation.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				this.orientation.setScale(1, -1);
				break;
			// Transpose is a 90 degree rotation followed by a horizontal mirror. postScale applies
			// after the rotation, so the order matters.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				this.orientation.setRotate(90);
				this.orientation.postScale(-1,1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				this.orientation.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				this.orientation.setRotate(-90);
				this.orientation.postScale(-1,1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				this.orientation.setRotate(-90);
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
			default:
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Get the Bitmap in memory after the method rotated the picture accordingly to the stored orientation
	 *  
	 * @param maxWidth - the maximum width of the scaled bitmap
	 * @param maxHeight - the maximum height of the scaled bitmap
	 * 
	 * @return - null if fails; otherwise a scaled bitmap with orientation applied
	 */
	public Bitmap getBitmap(int maxWidth, int maxHeight) {
		Bitmap picture;
		BitmapFactory.Options options;
		int sampleSize;
		
		if (!getInformation()) return null;
		try {
			InputStream input = resolver.openInputStream(uri);
			if (input != null) {
				
				options = new BitmapFactory.Options();
				// The first pass reads only the dimensions, without allocating pixels. It consumes
				// the stream, which is why the stream is opened a second time below.
				options.inJustDecodeBounds = true; // for scaling; sampleSize and srcWidth and heightare retrieved
				BitmapFactory.decodeStream(input, null, options);
				input.close();

				if (options.outHeight <= 0 || options.outWidth <= 0) return null; // invalid image

				// get storedWidth and storedHeight
				storedHeight = options.outHeight;
				storedWidth = options.outWidth;

				// read stream again
				options.inJustDecodeBounds = false;
				// The sample size is computed while the options still hold the full outWidth and
				// outHeight.
				sampleSize = Utils.calculateInSampleSize(options, maxWidth, maxHeight); // set sampleSize
				options.inSampleSize = sampleSize;

				// open the stream again, the first one was closed
				input = resolver.openInputStream(uri);
				picture = BitmapFactory.decodeStream(input, null, options);
				input.close();

				// scale the picture
				Matrix m = new Matrix();
				RectF inRect = new RectF(0, 0, storedWidth, storedHeight); // the rect of the source
				RectF outRect = new RectF(0, 0, maxWidth, maxHeight); // the rect used for scaling
				// CENTER gives one uniform scale so the whole image fits. For example, 4000x3000
				// into 800x800 gives a scale of 0.2, so the bitmap becomes 800x600. values[0] and
				// values[4] are the X and Y scale.
				m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
				float[] values = new float[9];
				m.getValues(values); // array of 9, but only the scale values values[0] and values[4] are used

				// Target sizes come from the original dimensions, not the sampled bitmap, so the
				// sample size doesn't change the output size.
				Bitmap tmpPicture = Bitmap.createScaledBitmap(picture, (int)(storedWidth * values[0]), (int)(storedHeight * values[4]), true);
				// createScaledBitmap may return the same instance, so the source is recycled only
				// when a new bitmap was made.
				if (tmpPicture != picture) {
					picture.recycle();
				}
				// rotate the picture
				RectF rect = new RectF(0,0, storedWidth, storedHeight);
				Matrix orientation = this.orientation;
				orientation.mapRect(rect);
				
				int rotate = getExifOrientation(path);
				Matrix mat = new Matrix(); //extra matrix reference for rotation
				// The orientation matrix takes precedence. EXIF degrees are applied only when the
				// matrix is identity and getExifOrientation returned more than 1 (0 means normal,
				// 1 means unreadable).
				if (!orientation.isIdentity()) {
					Bitmap tmp = Bitmap.createBitmap(tmpPicture, 0, 0, (int)(storedWidth * values[0]), (int)(storedHeight * values[4]), orientation, false);
					if (tmp != tmpPicture) {
						tmpPicture.recycle();
					}
					return tmp;
				} else if (rotate > 1) {
					mat.postRotate(rotate);
					Bitmap tmp = Bitmap.createBitmap(tmpPicture, 0, 0, (int)(storedWidth * values[0]), (int)(storedHeight * values[4]), mat, true);
					if (tmp != tmpPicture) {
						tmpPicture.recycle();
					}
					return tmp;
				}
				
				return tmpPicture;
			}
			
		} catch (Exception e) {
			return null;
		} catch (Throwable t) {
			if (t instanceof OutOfMemoryError) {
				// TODO - report out of memory
			}
		}
		return null;
	}
	
	/**
	 * Get the Orientation of the picture from the exif meta data.
	 * Used when the orientation matrix does not rotate the picture.
	 *
	 * @param filepath - path to find the picture before filling the bitmap
	 * 
	 * @return - 0 if picture is normal, the rotation (90, 180, 270) to apply to picture, or 1 if the exif data can't be read
	 */
	public int getExifOrientation(String filepath) 
	{
	    // Flips and a missing tag stay 0. Only a failure to open the EXIF data returns 1.
	    int degree = 0;
	    ExifInterface exif = null;
	      
	    try {
	        exif = new ExifInterface(filepath);
	    } catch (Exception ex) {
	    	
	    }
	    
	    if (exif != null) {
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	        if (orientation != -1) {
	            switch(orientation) {
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                    degree = 90;
	                    break;

	                case ExifInterface.ORIENTATION_ROTATE_180:
	                    degree = 180;
	                    break;

	                case ExifInterface.ORIENTATION_ROTATE_270:
	                    degree = 270;
	                    break;
	            }
	        }
	    } else { // default 
	    	degree = 1;
	    }
	    return degree;
	}
}
