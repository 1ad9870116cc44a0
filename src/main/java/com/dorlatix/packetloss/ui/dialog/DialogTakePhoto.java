/*
 * Runs as a dialog-style activity that gets an image from the camera or gallery and hands a file
 * path back to its caller. The "loginPhone" extra both selects the mode and names the saved file.
 * With "skin", the full image path comes back uncropped and a default-skin option is shown;
 * "box-image" crops to 255 by 255, and any other value crops to 100 by 100. Camera shots go to a
 * fixed temp.jpg in the app's external cache directory. Cropped bitmaps are saved beside it, and
 * the path is returned with result code 200.
 */
package com.dorlatix.packetloss.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.utils.BitmapUtil;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.TipsUtils;

import java.io.File;

public class DialogTakePhoto extends Activity {
	private File file ;
	private Uri fromFile;
	private TextView take_photo;
	private TextView browsing;
	private TextView user_def_skin;
	private Button cancle;
	private boolean isSkin;
	/**
	 * Used both as a mode switch and as part of the saved file name; see getImageToView.
	 */
	private String loginPhone="";
	private boolean isboxImage;
	/**
	 * These request codes tell gallery, camera and crop results apart in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 1;
	private static final int CAMERA_REQUEST_CODE = 2;
	private static final int RESULT_REQUEST_CODE = 3;
	private String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_take_pic);
		init();
		if(getIntent() != null){
			loginPhone = getIntent().getStringExtra("loginPhone");
			
			// The directory is created up front because the camera writes temp.jpg here and
			// cropped images are saved beside it.
			path = Environment
					.getExternalStorageDirectory()
					+ "/Android/data/com.dorlatix.packetloss/cache/";
			file = new File(path);
			if (!file.exists()) {
				file.mkdirs();// 创建照片的存储目录
			}
			
			file = new File(path + "/temp.jpg");
			fromFile = Uri.fromFile(file);
			// The match ignores case, so "SKIN" also selects skin mode; a missing extra leaves
			// both flags false.
			isSkin = "skin".equalsIgnoreCase(loginPhone);
			isboxImage = "box-image".equalsIgnoreCase(loginPhone);
			if (isSkin) {
				user_def_skin.setVisibility(View.VISIBLE);
			}
		}
	}

	
	private void init() {
		take_photo = (TextView) findViewById(R.id.user_info_take_photo);
		browsing = (TextView) findViewById(R.id.user_info_browsing);
		user_def_skin = (TextView) findViewById(R.id.user_def_skin);
		cancle = (Button) findViewById(R.id.user_info_take_photo_cancle);
		take_photo.setOnClickListener(new OnClickListenerImpl());
		user_def_skin.setOnClickListener(new OnClickListenerImpl());
		browsing.setOnClickListener(new OnClickListenerImpl());
		cancle.setOnClickListener(new OnClickListenerImpl());
	}

	private class OnClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_info_take_photo:
				// Capture starts only with mounted external storage, since the camera writes into
				// a file there; otherwise the tap does nothing.
				if(hasSdcard()){
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							fromFile);

					startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
				}
				break;
			case R.id.user_info_browsing:
				Intent intentFromGallery = new Intent();
				intentFromGallery.setAction(Intent.ACTION_PICK);
				intentFromGallery.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
				break;
			case R.id.user_def_skin:
				// Returns RESULT_OK with path set to "defSkin" without picking any image.
				Intent data = new Intent();
				data.putExtra("path", "defSkin");
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			case R.id.user_info_take_photo_cancle:
				finish();
				break;
			default:
				break;
			}
		}
	}

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	// In skin mode, a gallery result is resolved from its content URI to a file path through
    	// the media DATA column and returned. Other modes pass the URI to the cropper, and a null
    	// intent from a backed-out picker does nothing.
    	if (IMAGE_REQUEST_CODE ==requestCode) {
			if (data != null) {
				if (isSkin) {// ---------------皮肤-------------
					try {
						Uri uri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						// 好像是android多媒体数据库的封装接口，具体的看Android文档
						Cursor actualimagecursor = managedQuery(uri, proj, null,
								null, null);
						// 按我个人理解 这个是获得用户选择的图片的索引值
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// 将光标移至开头 ，这个很重要，不小心很容易引起越
						actualimagecursor.moveToFirst();
						// 最后根据索引值获取图片路径
						String img_path = actualimagecursor
								.getString(actual_image_column_index);
						data.putExtra("path", img_path);
						setResult(Activity.RESULT_OK, data);
						finish();
					} catch (Exception e) {
						// Any failure while resolving the path shows a toast and leaves the dialog
						// open.
						TipsUtils.toast(getApplicationContext(),
								R.string.use_orther);
					}
				} else {
					startPhotoZoom(data.getData());
				}
			}
		} else if (CAMERA_REQUEST_CODE == requestCode) {
			// Any result code other than RESULT_CANCELED is treated as a captured photo.
			if (resultCode != Activity.RESULT_CANCELED) {
				if (hasSdcard()) {
					if (isSkin) { // ---------------皮肤-------------
						// The photo is scaled to the screen's pixel size and written back over
						// temp.jpg, so the returned path points at the scaled copy.
						Intent data1 = new Intent();
						data1.putExtra("path", file.getAbsolutePath());
						Bitmap scaleBitmap = BitmapUtil.scaleBitmap(
								BitmapFactory.decodeFile(file.getAbsolutePath()),
								getResources().getDisplayMetrics().widthPixels,
								getResources().getDisplayMetrics().heightPixels);
						BitmapUtil.save(scaleBitmap, file.getAbsolutePath());

						setResult(Activity.RESULT_OK, data1);
						finish();

					} else {
						startPhotoZoom(fromFile);
					}
				} else {
					TipsUtils.toast(getApplicationContext(),
							R.string.dkp_sdcard_close);
				}
			}

		} else if (RESULT_REQUEST_CODE == requestCode) {
			if (data != null) {
				getImageToView(data);
			}
		}
    }
	
    /** 
     * 检查是否存在SDCard 
     */  
    private boolean hasSdcard() {  
        String state = Environment.getExternalStorageState();  
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage gives false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {  
            return true;  
        } else {  
            return false;  
        }  
    }  
    
    // 启动手机中下载好的图片裁剪功能
    public void startPhotoZoom(Uri uri) {
        // Because return-data is true, the cropped bitmap comes back as the "data" parcelable in
        // the result extras rather than as a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // Both branches keep a 1:1 aspect; only the output size differs, 255 px for box images and
        // 100 px otherwise.
        if(isboxImage){
        	// aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 255);
            intent.putExtra("outputY", 255);
        }else{
        	// aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);
        }
        
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }
    
    // 保存剪裁后的图片并返回其路径
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = extras.getParcelable("data");
            // With loginPhone "box-image", the file becomes cache/saveuserimage-box-image.jpg, so
            // each mode or phone value overwrites its own file.
            String path = this.path + "saveuserimage-" + loginPhone + ".jpg";
            DebugLog.e("save path=" + path);
            BitmapUtil.save(bitmap, path);
            
            data.putExtra("path", path);
            // Result code 200 is not RESULT_OK (-1), so a caller must check for 200 to read
            // "path".
            setResult(200, data);
            finish();
        }
    }  
}
