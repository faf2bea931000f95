// The engine's stand-in (see ../shared/standin.md): GLMapMarkerLayer. Markers are placed and
// styled through the style collection's data callback, and grouped in a frame when they lie within
// clusterRadius pixels of each other at the renderer's zoom; fillUnionData gets a cluster's size.
package globus.glmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(value = GLMapMarkerLayer.class, callNativeMethodsByDefault = true)
public class ShadowGLMapMarkerLayer extends ShadowGLMapDrawObject
{
	/** Each marker with its location and what fillData wrote. */
	final Map<Object, Object[]> markers = new LinkedHashMap<>();
	GLMapMarkerStyleCollection styles;
	/** The cascade style of a layer made from vector objects; null for the app's markers. */
	GLMapVectorCascadeStyle cascadeStyle;
	double clusterRadius;
	/** The groups of more than one marker, with what fillUnionData wrote. */
	final List<Object[]> clusters = new ArrayList<>();

	static ShadowGLMapMarkerLayer of(GLMapMarkerLayer layer) { return Shadow.extract(layer); }

	@Implementation
	protected static long create(int drawOrder) { return ShadowGLNativeObjectPool.newHandle(drawOrder); }

	@Implementation
	protected long getDisposeFunction() { return 1; }

	/** Places and styles the markers; the grouping follows in a frame. */
	private void insert(Object[] insert)
	{
		GLMapMarkerStyleCollectionDataCallback callback = ShadowGLMapMarkerStyleCollection.of(styles).dataCallback;
		for (Object marker : insert != null ? insert : new Object[0]) {
			if (cascadeStyle == null) {
				markers.put(marker, new Object[]{callback.getLocation(marker), ShadowGLMapMarkerStyleCollection.fill(slot -> callback.fillData(marker, slot))});
				continue;
			}
			// A vector object at its point, styled by the collection's style that the icon-image of its rules names.
			GLMapVectorObject obj = (GLMapVectorObject) marker;
			ShadowGLMapMarkerStyleCollection.Slot slot = new ShadowGLMapMarkerStyleCollection.Slot();
			if (obj.updateDrawAttributes(cascadeStyle, new GLMapLocaleSettings(), 0) && obj.drawAttributes.getIconName() != null) {
				slot.style = ShadowGLMapMarkerStyleCollection.of(styles).names.indexOf(obj.drawAttributes.getIconName().getString());
			}
			markers.put(obj, new Object[]{obj.point(), slot});
		}
		clusters.clear();
		changed();
	}

	@Implementation
	protected void replace(Object[] markers, GLMapMarkerStyleCollection styles, double clusterRadius)
	{
		this.markers.clear();
		this.styles = styles;
		this.clusterRadius = clusterRadius;
		cascadeStyle = null;
		insert(markers);
	}

	@Implementation
	protected void replaceWithVectorObjects(GLMapVectorObjectList objects, GLMapVectorCascadeStyle cascadeStyle, GLMapMarkerStyleCollection styles, double clusterRadius)
	{
		markers.clear();
		this.styles = styles;
		this.clusterRadius = clusterRadius;
		this.cascadeStyle = cascadeStyle;
		insert(objects.toArray());
	}

	@Implementation
	protected void modify(Object[] insert, Set<Object> remove, boolean removeAll, Runnable callback)
	{
		if (removeAll) {
			markers.clear();
		} else if (remove != null) {
			markers.keySet().removeAll(remove);
		}
		insert(insert);
		ShadowGLMapDrawable.done(callback);
	}

	@Implementation
	protected void changeStyle(GLMapMarkerStyleCollection styles)
	{
		Object[] all = markers.keySet().toArray();
		markers.clear();
		this.styles = styles;
		insert(all);
	}

	@Implementation
	protected Object[] objectsNearPoint(GLMapViewRenderer mapView, MapPoint point, double maximalDistanceMeters)
	{
		double max = mapView.convertMetersToInternal(maximalDistanceMeters);
		List<Object> rv = new ArrayList<>();
		for (Map.Entry<Object, Object[]> marker : markers.entrySet()) {
			if (VectorData.dist((MapPoint) marker.getValue()[0], point) <= max) {
				rv.add(marker.getKey());
			}
		}
		return rv.isEmpty() ? null : rv.toArray();
	}

	@Implementation
	protected boolean haveObject(Object marker) { return markers.containsKey(marker); }

	@Implementation
	protected boolean markerIsGrouped(Object marker)
	{
		for (Object[] cluster : clusters) {
			if (((List<?>) cluster[0]).contains(marker)) {
				return true;
			}
		}
		return false;
	}

	/** A frame's part: groups the markers within clusterRadius pixels at the camera's zoom. */
	void cluster(MapCamera camera)
	{
		clusters.clear();
		double maxDistance = clusterRadius / camera.pixelsPerUnit(camera.zoom);
		List<List<Object>> groups = VectorData.group(new ArrayList<>(markers.keySet()), marker -> (MapPoint) markers.get(marker)[0], maxDistance);
		GLMapMarkerStyleCollectionDataCallback callback = ShadowGLMapMarkerStyleCollection.of(styles).dataCallback;
		for (List<Object> group : groups) {
			if (group.size() > 1) {
				clusters.add(new Object[]{group, callback != null
						? ShadowGLMapMarkerStyleCollection.fill(slot -> callback.fillUnionData(group.size(), slot)) : new ShadowGLMapMarkerStyleCollection.Slot()});
			}
		}
	}
}
