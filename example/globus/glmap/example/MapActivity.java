/*
 * Builds one map screen in onCreate. It starts the engine, makes a GLMapView the content view and
 * centres it, then adds a styled vector layer parsed from inline GeoJSON and a red bitmap image at
 * the centre. The view, list, layer and image stay in package-visible fields that ExampleRunner
 * reads, and onDestroy disposes the view.
 */
package globus.glmap.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import globus.glmap.GLMapImage;
import globus.glmap.GLMapManager;
import globus.glmap.GLMapVectorCascadeStyle;
import globus.glmap.GLMapVectorLayer;
import globus.glmap.GLMapVectorObject;
import globus.glmap.GLMapVectorObjectList;
import globus.glmap.GLMapView;
import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;

/**
 * A map screen: a GLMapView with a vector layer made from GeoJSON and an image at a point.
 */
public class MapActivity extends Activity
{
	/**
	 * Two features: a LineString named Route and a closed Polygon named Park, with coordinates as
	 * longitude, latitude pairs as GeoJSON requires.
	 */
	static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
			+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-0.2,51.5],[0.1,51.5],[0.3,51.6]]},\"properties\":{\"name\":\"Route\"}},"
			+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-0.1,51.4],[0.1,51.4],[0.1,51.55],[-0.1,51.4]]]},\"properties\":{\"name\":\"Park\"}}]}";
	/**
	 * One rule for lines and one for areas, parsed below by GLMapVectorCascadeStyle.createStyle.
	 */
	static final String STYLE = "line { color: #2060c0; width: 3pt; }\narea { fill-color: #40a04080; }";

	GLMapView mapView;
	GLMapVectorLayer layer;
	GLMapVectorObjectList objects;
	GLMapImage image;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A false return ends onCreate with an exception before any view is built.
		if (!GLMapManager.Initialize(this, "example-api-key", null)) {
			throw new IllegalStateException("The map engine did not start");
		}
		mapView = new GLMapView(this);
		setContentView(mapView);
		// MapGeoPoint takes latitude first: 51.5 north, 0 east.
		mapView.renderer.setMapGeoCenter(new MapGeoPoint(51.5, 0));
		mapView.renderer.setMapZoom(9);

		// A parse failure is rethrown as an unchecked IllegalArgumentException, since onCreate
		// cannot declare checked exceptions.
		try {
			objects = GLMapVectorObject.createFromGeoJSONOrThrow(GEOJSON);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		layer = new GLMapVectorLayer();
		layer.setVectorObjects(objects, GLMapVectorCascadeStyle.createStyle(STYLE), null);
		mapView.renderer.add(layer);

		// A 16 by 24 ARGB bitmap filled with solid red is the pin.
		Bitmap pin = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
		pin.eraseColor(Color.RED);
		image = new GLMapImage(100);
		image.setBitmap(pin);
		// Placed at the centre set above, so the pin marks 51.5, 0.
		image.setPosition(mapView.renderer.getMapCenter(new MapPoint()));
		mapView.renderer.add(image);
	}

	@Override
	protected void onDestroy()
	{
		// The view is disposed before the superclass call.
		mapView.dispose();
		super.onDestroy();
	}
}
