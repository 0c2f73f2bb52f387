package com.ant.liao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import cn.albetra.sora.Decoder;

import com.albetra.feimaor.R;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

/**
 * Takes the frame the camera shows in the decode screen's preview and reads a barcode or QR code
 * from it with cn.albetra.sora.Decoder. The code's text, or a word that none was read, shows as a
 * toast; with the camera closed there is no frame, and so no code.
 */
class DecodeClickListener implements View.OnClickListener {
	private final Activity activity;

	DecodeClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		CameraManager camera = new CameraManager(activity);
		camera.openDriver(preview.getHolder());
		Bitmap frame = camera.readFrame();
		camera.closeDriver();
		Result result = frame == null ? null : new Decoder().decode(frame);
		if (result == null) {
			Toast.makeText(activity, R.string.decode_none, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, result.getText(), Toast.LENGTH_LONG).show();
		}
	}
}
