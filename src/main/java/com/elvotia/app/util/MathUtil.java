/*
 * Line geometry for lines given as (rho, theta) polar pairs or by two points, reduced to a
 * two-slot line pair and intersected. Every line pair holds the slope in slot 0 and the
 * y-intercept in slot 1. A vertical line is stored as slope NaN with its x position in slot 1.
 * polarIntersect chains the polar conversion with intersectPoint, and cartesianEquationGetX and
 * cartesianEquationGetY read points off a stored pair.
 */
package com.elvotia.app.util;

import com.elvotia.app.model.PSPoint;

public class MathUtil {

    /**
     * Reads rho at index 0 and theta, in radians as Math.cos takes it, at index 1. The point
     * (rho·cos θ, rho·sin θ) is where the normal from the origin meets the line, and the line runs
     * along (−sin θ, cos θ). Two points 1000 units to either side are rounded to integers, and the
     * slope is taken from them. Theta 0 gives x1 = x2 = rho, a vertical line at x = rho; because
     * of the rounding, near-vertical lines whose run rounds to 0 also become vertical.
     */
    public static void polarToCartesianLineEquation(float[] polarPair, float[] linePair){

        double rho = polarPair[0];
        double theta = polarPair[1];

        float x = 1000;
        float y = 1000;

        double a = Math.cos(theta), b = Math.sin(theta);

        double x0;
        double y0;
        x0 = a*rho;
        y0 = b*rho;

        int x1 = (int) Math.round(x0 + x*(-b));
        int y1 = (int) Math.round(y0 + y*(a));

        int x2 = (int) Math.round(x0 - x*(-b));
        int y2 = (int) Math.round(y0 - y*(a));

        //Handle Horizontal and Vertical Lines Specially
        float rise = y2-y1;
        float run = x2-x1;
        float slope = Float.NaN;
        float incept = Float.NaN;

        if(run == 0){
            incept = x1;
        }else{
            slope = rise/run; // m = (y2-y1)/(x2-x1)
            incept = y1 - x1*slope;        // intercept (b=y1 -m*x)
        }

        linePair[0] = slope;
        linePair[1] = incept;

    }


    /**
     * For a vertical line the stored x is returned whatever y is.
     */
    public static float cartesianEquationGetX(float linePair[], float y){

        float x = Float.NaN;

        if(Float.isNaN(linePair[0])){
            //vertical line
            x = linePair[1];
        }else{
            x = (y - linePair[1])/linePair[0];
        }

        return x;
    }

    public static float cartesianEquationGetY(float linePair[], float x){

        float y = Float.NaN;

        if(Float.isNaN(linePair[0])){
            //vertical line
            y = Float.NaN;
        }else{
            y = (linePair[0]*x + linePair[1]);
        }

        return y;
    }


    /**
     * Uses the same pair layout as the polar conversion, and exactly equal x coordinates make the
     * line vertical. From (0,1) to (2,5) the slope is 2 and the intercept is 1.
     */
    public static void lineToCartesianLineEquation(PSPoint pStart, PSPoint pEnd, float[] linePair){

        float slope = Float.NaN;
        float incept = Float.NaN;

        float x1 = pStart.x;
        float y1 = pStart.y;

        float x2 = pEnd.x;
        float y2 = pEnd.y;

        if((x2-x1) == 0)
        {
            //vertical line
            slope = Float.NaN;
            incept = x1;
        }else{
            //y = mx + c
            slope = (y2-y1)/(x2-x1);
            incept = y1 - x1*slope;
        }

        linePair[0] = slope;
        linePair[1] = incept;

    }

    /**
     * Slots give slopes a and b and intercepts c and d. crossPoint is written only when true is
     * returned; for two vertical lines or two equal slopes it keeps its old values. For y = x and
     * y = −x + 2: x = (2 − 0)/(1 − (−1)) = 1, and y = 1.
     */
    public static boolean intersectPoint(float[] lineA, float[] lineB, PSPoint crossPoint){

        boolean ok = true;
        float a = lineA[0];
        float b = lineB[0];
        float c = lineA[1];
        float d = lineB[1];

        float maxTan = 1.0f; // max tan value of 45 degrees

        if(Float.isNaN(a) && Float.isNaN(b)){
            //点都为NaN, 视为Parallel
            ok = false;
        }else if(Float.isNaN(a)){
            //line A is vertical
            crossPoint.x = c;
            crossPoint.y = b*crossPoint.x + d;
        }else if(Float.isNaN(b)){
            //line B is vertical
            crossPoint.x = d;
            crossPoint.y = a*crossPoint.x + c;
        }else{
            float ds = a-b;
            if(ds == 0.0){
                //Parallel lines will not intersect
                ok = false;
            }else{
                crossPoint.x = (d-c)/ds;
                // y is taken from the line with the shallower slope, whose y changes less for any
                // error in x.
                if(Math.abs(a) < maxTan){
                    crossPoint.y = a*crossPoint.x + c;
                }else{
                    crossPoint.y = b*crossPoint.x + d;
                }
            }
        }

        return ok;
    }


    public static boolean polarIntersect(float[] polarPairA, float[] polarPairB, PSPoint intersectPoint){

        // Three slots are allocated, but only the first two are written and read.
        float linePair0[] = new float[3];
        float linePair1[] = new float[3];

        MathUtil.polarToCartesianLineEquation(polarPairA, linePair0);
        MathUtil.polarToCartesianLineEquation(polarPairB, linePair1);

        return MathUtil.intersectPoint(linePair0, linePair1, intersectPoint);
    }

    /**
     * Rounds halves away from zero: 2.5 gives 3 and −2.5 gives −3.
     */
    public static double round(double x) {
        if (x > 0)
            return Math.floor( x + 0.5 );
        else
            return Math.ceil( x - 0.5 );
    }

    /**
     * Converts degrees to radians, so 180 gives π.
     */
    public static float  thetaToRadian(float theta){
        return (float)((theta*Math.PI)/180.0f);
    }

}
