package com.iflytek.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the face-identity service of iFlytek's MSC SDK (not the vendor's code): groups,
 * their members and enrolled faces live in memory, one store shared by every verifier, and each
 * answer comes later on the main looper. A face is kept as a 16x16 grayscale thumbnail of the box
 * that FaceDetector finds; identification scores it against each member's from 0 to 100.
 */
public class IdentityVerifier {
    private static final int ERROR_BAD_REQUEST = 10400;
    private static final int ERROR_NOT_FOUND = 10404;
    private static final int ERROR_NO_FACE = 10422;
    private static final int THUMBNAIL = 16;
    private static final int ACCEPTED_SCORE = 80;

    private static final Map<String, String> GROUP_NAMES = new LinkedHashMap<>();
    private static final Map<String, Set<String>> GROUP_USERS = new HashMap<>();
    private static final Map<String, int[]> FACES = new HashMap<>();
    /**
     * Group ids in this stub count up from 1 in creation order and are never reused, even after a
     * group is deleted.
     */
    private static int groupCount;

    private final Map<String, String> params = new HashMap<>();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private IdentityListener session;

    public static IdentityVerifier createVerifier(Context context, InitListener listener) {
        return SpeechUtility.create(listener, new IdentityVerifier());
    }

    /** The key "params" with null clears every parameter. */
    public boolean setParameter(String key, String value) {
        return SpeechUtility.setParameter(params, key, value);
    }

    /** Group and member management: cmd add, query or delete, with "k=v,k=v" parameters. */
    public int execute(String scene, String cmd, String param, IdentityListener listener) {
        Map<String, String> p = parse(param);
        String scope = p.get("scope");
        String groupId = p.get("group_id");
        String user = p.get("auth_id");
        Set<String> users = GROUP_USERS.get(groupId);
        if ("add".equals(cmd) && "group".equals(scope)) {
            groupId = String.valueOf(++groupCount);
            GROUP_NAMES.put(groupId, p.get("group_name"));
            GROUP_USERS.put(groupId, new LinkedHashSet<>());
            answer(listener, json("ret", 0, "group_id", groupId, "group_name", p.get("group_name")));
        } else if ("add".equals(cmd) && "person".equals(scope)) {
            if (users == null) {
                fail(listener, ERROR_NOT_FOUND, "no group " + groupId);
            } else {
                users.add(user);
                answer(listener, json("ret", 0, "group_id", groupId, "user", user));
            }
        } else if ("query".equals(cmd) && "appid".equals(scope)) {
            JSONArray groups = new JSONArray();
            for (Map.Entry<String, String> group : GROUP_NAMES.entrySet()) {
                groups.put(json("group_id", group.getKey(), "group_name", group.getValue()));
            }
            answer(listener, json("ret", 0, "group_list", groups));
        } else if ("delete".equals(cmd) && "group".equals(scope)) {
            int ret = users == null ? ERROR_NOT_FOUND : 0;
            GROUP_NAMES.remove(groupId);
            GROUP_USERS.remove(groupId);
            answer(listener, json("ret", ret, "group_id", groupId));
        } else if ("delete".equals(cmd) && "person".equals(scope)) {
            int ret = users != null && users.remove(user) ? 0 : ERROR_NOT_FOUND;
            answer(listener, json("ret", ret, "user", user, "group_id", groupId));
        } else {
            fail(listener, ERROR_BAD_REQUEST, "unknown request " + cmd + " " + param);
        }
        // Every request returns 0 here; a failure reaches only the listener.
        return 0;
    }

    /** Starts a session of the set "sst", enroll or identify, whose picture writeData brings. */
    public int startWorking(IdentityListener listener) {
        session = listener;
        data.reset();
        return 0;
    }

    public int writeData(String scene, String param, byte[] buffer, int offset, int length) {
        params.putAll(parse(param));
        data.write(buffer, offset, length);
        return 0;
    }

    /** Ends the session with no answer. */
    public void cancel() {
        session = null;
    }

    public int stopWrite(String scene) {
        IdentityListener listener = session;
        // The session is cleared before answering, so a second stopWrite, or one after cancel,
        // returns 10400 and calls no listener.
        session = null;
        if (listener == null) {
            return ERROR_BAD_REQUEST;
        }
        byte[] picture = data.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int[] face = bitmap == null ? null : thumbnail(bitmap);
        String sst = params.get("sst");
        if (face == null) {
            fail(listener, ERROR_NO_FACE, "no face in the picture");
        } else if ("enroll".equals(sst)) {
            FACES.put(params.get("auth_id"), face);
            answer(listener, json("ret", 0, "sst", sst, "auth_id", params.get("auth_id")));
        } else if ("identify".equals(sst)) {
            identify(face, listener);
        } else {
            fail(listener, ERROR_BAD_REQUEST, "unknown sst " + sst);
        }
        return 0;
    }

    private void identify(int[] face, IdentityListener listener) {
        Set<String> users = GROUP_USERS.get(params.get("group_id"));
        if (users == null) {
            fail(listener, ERROR_NOT_FOUND, "no group " + params.get("group_id"));
            return;
        }
        List<Object[]> scores = new ArrayList<>();
        for (String user : users) {
            if (FACES.containsKey(user)) {
                scores.add(new Object[]{user, score(face, FACES.get(user))});
            }
        }
        scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        String topc = params.get("topc");
        // Up to topc candidates, 3 when unset, best first: with two scored members, only two are
        // listed.
        int count = Math.min(scores.size(), topc == null ? 3 : Integer.parseInt(topc));
        JSONArray candidates = new JSONArray();
        for (Object[] candidate : scores.subList(0, count)) {
            int score = (Integer) candidate[1];
            candidates.put(json("user", candidate[0], "score", score,
                    "decision", score >= ACCEPTED_SCORE ? "accepted" : "rejected"));
        }
        answer(listener, json("ret", 0, "sst", "identify", "group_id", params.get("group_id"),
                "ifv_result", json("candidates", candidates)));
    }

    /** The mean grey of each cell of a 16x16 grid over the face, or null when there is none. */
    private static int[] thumbnail(Bitmap bitmap) {
        Rect box = FaceDetector.findFace(bitmap);
        if (box == null) {
            return null;
        }
        int[] sums = new int[THUMBNAIL * THUMBNAIL];
        int[] counts = new int[sums.length];
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                int colour = bitmap.getPixel(x, y);
                // Row and column each scale the offset into 0..15: in a 120-pixel-wide box, x
                // offset 60 gives 60*16/120 = 8.
                int cell = (y - box.top) * THUMBNAIL / box.height() * THUMBNAIL
                        + (x - box.left) * THUMBNAIL / box.width();
                sums[cell] += (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114) / 1000;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
        }
        return sums;
    }

    private static int score(int[] face, int[] enrolled) {
        long difference = 0;
        for (int i = 0; i < face.length; i++) {
            difference += Math.abs(face[i] - enrolled[i]);
        }
        // Mean absolute grey difference mapped onto 0..100: if all 256 cells differ by 51, the
        // score is 100 - 13056*100/65280 = 80, just accepted.
        return (int) (100 - difference * 100 / (255L * face.length));
    }

    private static Map<String, String> parse(String param) {
        Map<String, String> values = new HashMap<>();
        for (String pair : param == null ? new String[0] : param.split(",")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return values;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static void answer(final IdentityListener listener, final JSONObject result) {
        SpeechUtility.post(() -> listener.onResult(new IdentityResult(result.toString()), true));
    }

    private static void fail(final IdentityListener listener, int code, String description) {
        final SpeechError error = new SpeechError(code, description);
        SpeechUtility.post(() -> listener.onError(error));
    }
}
