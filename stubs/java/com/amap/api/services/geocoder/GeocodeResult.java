// Stand-in for the e-map search SDK's GeocodeResult (not the real SDK); the stand-in never makes one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
