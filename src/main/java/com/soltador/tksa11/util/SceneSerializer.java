package com.soltador.tksa11.util;

import android.content.Context;

import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a scene stored as a serialized Node (the ".scene" assets).
 */
public class SceneSerializer {

    private static final String TAG = SceneSerializer.class.getSimpleName();

    private final Context mContext;

    public SceneSerializer(Context context) {
        mContext = context;
    }

    /**
     * Reads one Node from the stream and closes it.
     */
    public Node readScene(InputStream is) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(is)) {
            Node scene = (Node) in.readObject();
            Log.d(TAG, "readScene: " + scene);
            return scene;
        }
    }
}
