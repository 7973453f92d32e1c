/*
 * Chooses a camera preview size through a lazily created shared instance. getOptimalSize sorts the
 * given list in place by ascending width with CameraSizeComparator. It returns the first size
 * wider than the requested width whose aspect ratio is near 1.77, falling back to the widest size.
 */
package com.ixletra.lib.camera;

import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
    private CameraSizeComparator sizeComparator = new CameraSizeComparator();
    private static CameraUtils instance = null;


    private CameraUtils() {
    }

    public static CameraUtils getInstance() {
        if (instance == null) {
            instance = new CameraUtils();
        }
        return instance;
    }

    /**
     * E.g. for sizes 640x480, 1280x720 and 1920x1080 and width 1000, 640x480 is too narrow, so
     * 1280x720, with ratio 1.78, is returned. An empty list throws.
     */
    public Camera.Size getOptimalSize(List<Camera.Size> sizes, int width) {
        Collections.sort(sizes, sizeComparator);
        int i = 0;
        for (Camera.Size s : sizes) {
            if ((s.width > width) && isAspectRatioMatch(s, 1.77f)) {
                break;
            }
            i++;
        }
        if (i == sizes.size()) {
            i = sizes.size() - 1;  // 没有符合条件的尺寸时取最大的
        }
        return sizes.get(i);
    }

    public boolean isAspectRatioMatch(Camera.Size s, float aspectRatio) {

        float sizeRatio = (float) s.width / s.height;

        // Accepts ratios from about 1.57 to 1.97.
        if (Math.abs(sizeRatio - aspectRatio) <= 0.2) {
            return true;
        }

        return false;
    }

    public class CameraSizeComparator implements Comparator<Camera.Size> {
        //按升序排列
        public int compareSize(Camera.Size lhs, Camera.Size rhs) {
            // Sizes of equal width compare as equal whatever their heights.
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Camera.Size o1, Camera.Size o2) {
            return compareSize(o1, o2);
        }
    }
}
