/*
 * Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera whose shot is a
 * real JPEG of a plain generated landscape frame, so that the app's own decoding, rotation and
 * crop run on it. Robolectric's own shadow hands over an empty picture.
 */
package com.evvalor.stubs;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken(frame(), camera);
	}

	/**
	 * Sky over grass, as JPEG.
	 */
	private static byte[] frame() {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x87CEEB));
		g.fillRect(0, 0, WIDTH, HEIGHT / 2);
		g.setColor(new Color(0x4CAF50));
		g.fillRect(0, HEIGHT / 2, WIDTH, HEIGHT / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
