package com.brisalio.soltatix.data;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MapClusters {
    private List<Point> points;
    private Rect annotationSize;
    private Point annotationCenter;

    /**
     * Raw lists hold Integer point indices. Each inner list is indexed by anchor index.
     */
    private List<List>itemToCluster = null; /* list of lists indexed by anchor point index. Each list is composed of indexes of annotations affiliated with that anchor point. */

    /**
     * The annotation rectangle sits above and to the left of the scaled point, ending at the point
     * plus annotationCenter.
     */
    private Rect rectAtIndex(Integer index, Float zoom) {
        Point p = points.get(index);
        return new Rect((int)(p.x * zoom + annotationCenter.x - annotationSize.width()),
                        (int)(p.y * zoom + annotationCenter.y - annotationSize.height()),
                (int)(p.x * zoom + annotationCenter.x),
                (int)(p.y * zoom + annotationCenter.y));
    }

    /** Returns whether clustering state changed.  */
    public boolean setZoom(float zoom) {
        if (points == null)
            return false;

        /* Calculate clustering state for points independent of any previous clustering */
        /* Steps:
          * keep a list of indices with clustering assignment states (the "anchors")
          * look at each point not yet assigned, compute a rectangle for the point and size of annotation, with the annotation above the point
          * every point whose rectangle intersects it is assigned to this point as anchor, unless it is already assigned to a closer anchor
         */

        List<Boolean> excluded = new ArrayList<Boolean>(points.size()); // init all to false
        // The stored value is the squared distance between the rectangles' top-left corners.
        List<Double> distances = new ArrayList<Double>(points.size());
        List<Integer>indices = new ArrayList<Integer>(points.size()); // index of anchor point for each given point

        for (int i = 0; i < points.size(); i++) {
            // At first every point is its own anchor.
            excluded.add(i, false);
            distances.add(i, new Double(0.0));
            indices.add(i, i);
        }

        for (int i = 0; i < points.size(); i++) {
            if (excluded.get(i))
                continue;
            Rect pointsrect = rectAtIndex(i,zoom);
            Log.v("test",pointsrect.toString());
            for (int j = 0; j < points.size(); j++) {

                Rect otherrect = rectAtIndex(j,zoom);
                // Rect.intersects tests the overlap without changing either rectangle.
                if (Rect.intersects(pointsrect, otherrect)) {
                    // keep the existing assignment if that anchor is closer
                    double distance = (pointsrect.left - otherrect.left) * (pointsrect.left - otherrect.left) +
                            (pointsrect.top - otherrect.top) * (pointsrect.top - otherrect.top);
                    // If the point already belongs to an anchor that is closer, it keeps that
                    // anchor.
                    if (excluded.get(j) && distances.get(j) < distance)
                        continue;
                    distances.set(j,distance);
                    indices.set(j,i);
                    excluded.set(j, true);
                }
            }
        }
        boolean clustersChanged = false;
        // Synchronized so that getClusters callers, which run unsynchronized, see either the old
        // list or the new one being swapped in.
        synchronized (this) {
            if (itemToCluster != null) {
                if (itemToCluster.size() != points.size())
                    clustersChanged = true;
                for (int i = 0; i < points.size() && !clustersChanged; i++) {
                    // Checks that each point sits in the old list of its new anchor.
                    if (!itemToCluster.get(indices.get(i)).contains(i)) {
                        clustersChanged = true;
                    }
                }
            } else clustersChanged = true;

            if (clustersChanged) {
                List<List> clusters = new ArrayList<List>(points.size());
                for (int i = 0; i < points.size(); i++) {
                    clusters.add(new ArrayList<>());
                }
                for (int i = 0; i < points.size(); i++) {
                    // Each point's index goes into its anchor's list. Points that anchor nothing
                    // leave empty lists.
                    clusters.get(indices.get(i)).add(i);
                }
                itemToCluster = new ArrayList<>(clusters);
            }
        }
        return clustersChanged;
    }
    /**
     * Stores the list by reference. setZoom must be called before getClusters returns anything
     * other than null.
     */
    public void setAnnotationPoints(List<Point> points, Rect annotationSize, Point annotationCenter) {
        this.points = points;
        this.annotationSize = annotationSize;
        this.annotationCenter = annotationCenter;
    }

    /** returns a list where each index corresponds to the index of a candidate and its contents are a list of indices of associated points */
    public List<List> getClusters() {
        return itemToCluster;
    }
}
