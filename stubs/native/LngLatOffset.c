/* Stand-in for the app's native library "LngLatOffset" (libs.LngLatOffset), not the real thing: written
 * from its Java callers' contract. getOffset turns {lng, lat} (WGS-84) in place into
 * the {dLng, dLat} that the public WGS-84 -> GCJ-02 formula adds; {0, 0} outside China. */
#include <jni.h>
#include <math.h>

static double tlat(double x, double y) {
	double r = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(fabs(x));
	r += (20 * sin(6 * x * M_PI) + 20 * sin(2 * x * M_PI)) * 2 / 3;
	r += (20 * sin(y * M_PI) + 40 * sin(y / 3 * M_PI)) * 2 / 3;
	return r + (160 * sin(y / 12 * M_PI) + 320 * sin(y / 30 * M_PI)) * 2 / 3;
}

static double tlng(double x, double y) {
	double r = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(fabs(x));
	r += (20 * sin(6 * x * M_PI) + 20 * sin(2 * x * M_PI)) * 2 / 3;
	r += (20 * sin(x * M_PI) + 40 * sin(x / 3 * M_PI)) * 2 / 3;
	return r + (150 * sin(x / 12 * M_PI) + 300 * sin(x / 30 * M_PI)) * 2 / 3;
}

JNIEXPORT void JNICALL Java_libs_LngLatOffset_getOffset(JNIEnv *env, jclass cls, jfloatArray arr) {
	jfloat v[2];
	(*env)->GetFloatArrayRegion(env, arr, 0, 2, v);
	double lng = v[0], lat = v[1], a = 6378245.0, ee = 0.00669342162296594323;
	if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
		v[0] = v[1] = 0;
	} else {
		double rad = lat / 180 * M_PI, magic = 1 - ee * sin(rad) * sin(rad), sq = sqrt(magic);
		v[1] = tlat(lng - 105, lat - 35) * 180 / ((a * (1 - ee)) / (magic * sq) * M_PI);
		v[0] = tlng(lng - 105, lat - 35) * 180 / (a / sq * cos(rad) * M_PI);
	}
	(*env)->SetFloatArrayRegion(env, arr, 0, 2, v);
}
