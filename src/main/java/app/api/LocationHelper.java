/*
 * Runs an AMap location client for a WebView page. The constructor builds the client with
 * continuous default options and registers this object as the listener. startLocation switches
 * those options to a single latest fix before starting. Each result, success or failure, is turned
 * into a JSON object and passed to the page's native.sendLocationInfo function. destroyLocation
 * stops the client, unregisters the listener and destroys the client.
 */
package app.api;

import android.content.Context;
import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper implements AMapLocationListener {
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOptions;
    private final WebView webView;

    /**
     * init runs before webView is assigned; this is harmless because no callback can arrive until
     * startLocation is called.
     */
    public LocationHelper(Context context, WebView webView) {
        init(context);
        this.webView = webView;
    }

    /**
     * Interval, timeout and once-location values set here only last until startLocation, because
     * applyOptions overwrites them. setLocationProtocol is static, so it affects every client in
     * the process.
     */
    private AMapLocationClientOption createOptions() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(30000);
        option.setInterval(2000);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setOnceLocationLatest(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(true);
        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return option;
    }

    /**
     * aMapLocation is read only on success, so a null location is allowed on the failure path.
     * Returns null if a put fails, and the caller then sends nothing to the page.
     */
    private String buildResultJson(boolean isSuc, AMapLocation aMapLocation, String longitude, String latitude) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", isSuc ? "1" : "0");
            result.put("msg", isSuc ? "获取定位数据成功" : "获取定位数据失败，需要开启手机GPS和定位权限");
            result.put("data", isSuc ? aMapLocation.getAddress() : "");
            result.put("longitude", longitude);
            result.put("latitude", latitude);
            ApiHelper.log("请求定位权限～数据回调 " + (isSuc?"1":"0"));
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void init(Context context) {
        locationOptions = createOptions();
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationClient.setLocationListener(this);
    }

    private void pushLocationToWeb(boolean isSuc, AMapLocation aMapLocation, String longitude, String latitude) {
        String json = buildResultJson(isSuc, aMapLocation, longitude, latitude);
        ApiHelper.log("定位信息==" + json);
        if (json != null) {
            // The JSON text is placed directly in a javascript: URL as the call's argument; a JSON
            // object is valid JavaScript there.
            webView.loadUrl("javascript:native.sendLocationInfo(" + json + ")");
        }
    }

    /**
     * Called on every start. It asks for one fix, returns the latest cached result, and uses a
     * 5-second HTTP timeout instead of the constructor's 30 seconds.
     */
    private void applyOptions() {
        locationOptions.setNeedAddress(true);
        locationOptions.setGpsFirst(false);
        locationOptions.setLocationCacheEnable(true);
        locationOptions.setOnceLocation(true);
        locationOptions.setOnceLocationLatest(true);
        locationOptions.setSensorEnable(false);
        locationOptions.setHttpTimeOut(5 * 1000);
    }

    /**
     * 用于接收异步返回的定位结果
     * @param amapLocation     定位结果的对象
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A null result and a non-zero error code both fall through to the failure push at the
        // end.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // 对经纬度加固定偏移后回传给网页
                Double geoLng = amapLocation.getLongitude() + 0.0065;
                Double geoLat = amapLocation.getLatitude() + 0.006;
                pushLocationToWeb(true, amapLocation, geoLng.toString(), geoLat.toString());
                return;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("错误码:" ).append(amapLocation.getErrorCode() ).append(", ");
                sb.append("错误描述:" ).append(amapLocation.getErrorInfo() ).append(", ");
            }
        }
        pushLocationToWeb(false, amapLocation, "", "");
    }

    public void startLocation() {
        applyOptions();
        // Options must be set on the client before startLocation, or it starts with the continuous
        // settings from createOptions.
        locationClient.setLocationOption(locationOptions);
        locationClient.startLocation();
    }

    public void destroyLocation() {
        // Stop comes first so that no further callbacks reach the listener while it is being
        // unregistered and the client destroyed.
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
    }
}
