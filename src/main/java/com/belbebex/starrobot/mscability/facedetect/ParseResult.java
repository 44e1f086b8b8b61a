/*
 * Turns a face-detection JSON string into an array of FaceRect, one per entry of the "face" array,
 * copying each entry's "position" box and, when present, its "landmark" points. Empty text or a
 * reply without "face" gives null. A parse failure is printed, and whatever array was built up to
 * that point is returned.
 */
package com.belbebex.starrobot.mscability.facedetect;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 人脸检测结果解析类
 */
public class ParseResult {
	public static FaceRect[] parseResult(String result) {
        FaceRect[] faces = null;
        if(TextUtils.isEmpty(result))
            return null;
		try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject object = new JSONObject(tokener);

            if(object.has("face")){
                JSONArray faceArray = object.getJSONArray("face");
                // Sized from the JSON array, so an empty "face" array yields a zero-length array
                // rather than null.
                faces = new FaceRect[faceArray.length()];

                for(int i = 0; i < faceArray.length(); i++){
                    JSONObject position = faceArray.getJSONObject(i).getJSONObject("position");
                    faces[i] = new FaceRect();

                    faces[i].rect.left  = position.getInt("left");
                    faces[i].rect.top	 = position.getInt("top");
                    faces[i].rect.right   = position.getInt("right");
                    faces[i].rect.bottom = position.getInt("bottom");

                    // 关键点缺失时忽略
                    try {
                        JSONObject landmark = faceArray.getJSONObject(i).getJSONObject("landmark");
                        // One slot is made per key of the landmark object, and each value must
                        // hold integer "x" and "y". The key names are dropped, so the points keep
                        // only the order keys() yields.
                        faces[i].landmarks = new Point[landmark.length()];

                        Iterator<String> it = landmark.keys();
                        int j=0;
                        while(it.hasNext() && j<faces[i].landmarks.length) {
                            JSONObject point = landmark.getJSONObject(it.next());
                            faces[i].landmarks[j] = new Point(point.getInt("x"), point.getInt("y"));
                            j++;
                        }
                    }catch (JSONException e){}
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return faces;
	}
}
