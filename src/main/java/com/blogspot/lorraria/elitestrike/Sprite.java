package com.blogspot.lorraria.elitestrike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The picture of a game object, decoded once from a drawable.
 */
public class Sprite {

	Bitmap bitmap;

	public Sprite(Context context, int drawableId) {
		bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
	}
}
