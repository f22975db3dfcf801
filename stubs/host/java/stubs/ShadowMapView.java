/*
 * Stand-in for the Google Maps renderer of Google Play services, which can't run here: under Robolectric a MapView
 * hands its OnMapReadyCallback a GoogleMap whose renderer draws nothing. It keeps the name of each call the app makes
 * on the map (addPolyline, addMarker, moveCamera ...), so that what a screen draws can be seen.
 * robolectric.properties registers it for every run.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    /** The calls made on the maps, in order. */
    public static final List<String> drawn = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate.class));
        GoogleMap map = new GoogleMap(renderer(IGoogleMapDelegate.class));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** A renderer part that does nothing: it answers with further parts, or with zero, false or null. */
    static <T> T renderer(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (type == IGoogleMapDelegate.class) {
                drawn.add(method.getName());
            }
            if (result.isInterface()) {
                return renderer(result);
            }
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
    }
}
