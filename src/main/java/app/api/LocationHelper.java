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

    public LocationHelper(Context context, WebView webView) {
        init(context);
        this.webView = webView;
    }

    private AMapLocationClientOption createOptions() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.J(false);
        option.K(30000);
        option.L(2000);
        option.P(true);
        option.Q(false);
        option.R(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.U(false);
        option.V(true);
        option.M(true);
        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return option;
    }

    private String buildResultJson(boolean isSuc, AMapLocation aMapLocation, String longitude, String latitude) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", isSuc ? "1" : "0");
            result.put("msg", isSuc ? "获取定位数据成功" : "获取定位数据失败，需要开启手机GPS和定位权限");
            result.put("data", isSuc ? aMapLocation.D() : "");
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
        locationClient.b(this);
    }

    private void pushLocationToWeb(boolean isSuc, AMapLocation aMapLocation, String longitude, String latitude) {
        String json = buildResultJson(isSuc, aMapLocation, longitude, latitude);
        ApiHelper.log("定位信息==" + json);
        if (json != null) {
            webView.loadUrl("javascript:native.sendLocationInfo(" + json + ")");
        }
    }

    private void applyOptions() {
        locationOptions.P(true);
        locationOptions.J(false);
        locationOptions.M(true);
        locationOptions.Q(true);
        locationOptions.R(true);
        locationOptions.U(false);
        locationOptions.K(5 * 1000);
    }

    /**
     * 用于接收异步返回的定位结果
     * @param amapLocation     定位结果的对象
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.M() == 0) {
                // 对经纬度加固定偏移后回传给网页
                Double geoLng = amapLocation.getLongitude() + 0.0065;
                Double geoLat = amapLocation.getLatitude() + 0.006;
                pushLocationToWeb(true, amapLocation, geoLng.toString(), geoLat.toString());
                return;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("错误码:" ).append(amapLocation.M() ).append(", ");
                sb.append("错误描述:" ).append(amapLocation.P() ).append(", ");
            }
        }
        pushLocationToWeb(false, amapLocation, "", "");
    }

    public void startLocation() {
        applyOptions();
        locationClient.setLocationOption(locationOptions);
        locationClient.d();
    }
}
