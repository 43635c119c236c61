/*
 * Converts a Maidenhead grid locator into a short Chinese place label by picking the closest entry
 * from a fixed table of cities. findCityByGrid trims the locator and decodes it to a centre point:
 * the centre of its square, or of its subsquare when valid subsquare letters follow. It then scans
 * the static cities list for the smallest squared distance, with the longitude difference scaled
 * by the cosine of the centre latitude. The winning entry's province and name are shortened
 * through lookup tables, with suffix stripping as the fallback, and joined with no separator. All
 * shared state is static data built once during class initialisation and only read afterwards, so
 * calls need no ordering.
 */
package app.bridge;

import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Declared abstract with only static members, so it is never instantiated and findCityByGrid is
 * called through the class name.
 */
public abstract class CityLocator {
    /**
     * findCityByGrid scans this table in order and replaces its best match only on a strictly
     * smaller distance, so the earlier of two equally distant entries wins and reordering entries
     * can change results. Each entry is used through its latitude and longitude fields for
     * distance and its name and province fields for the label. The province values here are
     * already short forms such as "河北" rather than full administrative names.
     */
    public static final List<City> cities = CollectionsKt.listOf(new City[]{
           new City("北京", 39.9, 116.4, "北京"),
           new City("天津", 39.13, 117.2, "天津"),
           new City("上海", 31.23, 121.47, "上海"),
           new City("重庆", 29.56, 106.55, "重庆"),
           new City("石家庄", 38.04, 114.51, "河北"),
           new City("唐山", 39.63, 118.18, "河北"),
           new City("秦皇岛", 39.93, 119.6, "河北"),
           new City("邯郸", 36.6, 114.49, "河北"),
           new City("邢台", 37.05, 114.5, "河北"),
           new City("保定", 38.87, 115.46, "河北"),
           new City("张家口", 40.77, 114.88, "河北"),
           new City("承德", 40.97, 117.93, "河北"),
           new City("沧州", 38.31, 116.84, "河北"),
           new City("廊坊", 39.52, 116.7, "河北"),
           new City("衡水", 37.74, 115.67, "河北"),
           new City("太原", 37.87, 112.55, "山西"),
           new City("大同", 40.09, 113.3, "山西"),
           new City("阳泉", 37.87, 113.58, "山西"),
           new City("长治", 36.19, 113.12, "山西"),
           new City("晋城", 35.49, 112.85, "山西"),
           new City("朔州", 39.33, 112.43, "山西"),
           new City("晋中", 37.69, 112.75, "山西"),
           new City("运城", 35.03, 111.01, "山西"),
           new City("忻州", 38.42, 112.73, "山西"),
           new City("临汾", 36.09, 111.52, "山西"),
           new City("吕梁", 37.52, 111.14, "山西"),
           new City("呼和浩特", 40.84, 111.75, "内蒙古"),
           new City("包头", 40.66, 109.84, "内蒙古"),
           new City("乌海", 39.67, 106.82, "内蒙古"),
           new City("赤峰", 42.27, 118.96, "内蒙古"),
           new City("通辽", 43.62, 122.27, "内蒙古"),
           new City("鄂尔多斯", 39.61, 109.78, "内蒙古"),
           new City("呼伦贝尔", 49.22, 119.77, "内蒙古"),
           new City("巴彦淖尔", 40.75, 107.39, "内蒙古"),
           new City("乌兰察布", 41.02, 113.11, "内蒙古"),
           new City("沈阳", 41.8, 123.4, "辽宁"),
           new City("大连", 38.91, 121.6, "辽宁"),
           new City("鞍山", 41.11, 122.99, "辽宁"),
           new City("抚顺", 41.87, 123.97, "辽宁"),
           new City("本溪", 41.29, 123.77, "辽宁"),
           new City("丹东", 40.0, 124.38, "辽宁"),
           new City("锦州", 41.1, 121.13, "辽宁"),
           new City("营口", 40.67, 122.24, "辽宁"),
           new City("阜新", 42.01, 121.66, "辽宁"),
           new City("辽阳", 41.27, 123.17, "辽宁"),
           new City("盘锦", 41.12, 122.07, "辽宁"),
           new City("铁岭", 42.29, 123.84, "辽宁"),
           new City("朝阳", 41.57, 120.45, "辽宁"),
           new City("葫芦岛", 40.72, 120.84, "辽宁"),
           new City("长春", 43.88, 125.35, "吉林"),
           new City("吉林市", 43.84, 126.55, "吉林"),
           new City("四平", 43.17, 124.35, "吉林"),
           new City("辽源", 42.9, 125.14, "吉林"),
           new City("通化", 41.73, 125.94, "吉林"),
           new City("白山", 41.94, 126.42, "吉林"),
           new City("松原", 45.14, 124.83, "吉林"),
           new City("白城", 45.62, 122.84, "吉林"),
           new City("哈尔滨", 45.75, 126.65, "黑龙江"),
           new City("齐齐哈尔", 47.35, 123.97, "黑龙江"),
           new City("鸡西", 45.3, 130.97, "黑龙江"),
           new City("鹤岗", 47.35, 130.3, "黑龙江"),
           new City("双鸭山", 46.65, 131.16, "黑龙江"),
           new City("大庆", 46.59, 125.1, "黑龙江"),
           new City("伊春", 47.73, 128.9, "黑龙江"),
           new City("佳木斯", 46.81, 130.36, "黑龙江"),
           new City("牡丹江", 44.55, 129.63, "黑龙江"),
           new City("黑河", 50.25, 127.49, "黑龙江"),
           new City("绥化", 46.64, 126.98, "黑龙江"),
           new City("南京", 32.06, 118.8, "江苏"),
           new City("无锡", 31.57, 120.3, "江苏"),
           new City("徐州", 34.26, 117.18, "江苏"),
           new City("常州", 31.77, 119.97, "江苏"),
           new City("苏州", 31.3, 120.62, "江苏"),
           new City("南通", 32.01, 120.87, "江苏"),
           new City("连云港", 34.6, 119.22, "江苏"),
           new City("淮安", 33.6, 119.02, "江苏"),
           new City("盐城", 33.35, 120.16, "江苏"),
           new City("扬州", 32.39, 119.43, "江苏"),
           new City("镇江", 32.19, 119.45, "江苏"),
           new City("泰州", 32.49, 119.92, "江苏"),
           new City("宿迁", 33.96, 118.28, "江苏"),
           new City("杭州", 30.27, 120.15, "浙江"),
           new City("宁波", 29.87, 121.55, "浙江"),
           new City("温州", 28.0, 120.67, "浙江"),
           new City("嘉兴", 30.77, 120.76, "浙江"),
           new City("湖州", 30.89, 120.09, "浙江"),
           new City("绍兴", 30.0, 120.58, "浙江"),
           new City("金华", 29.08, 119.65, "浙江"),
           new City("衢州", 28.94, 118.87, "浙江"),
           new City("舟山", 30.0, 122.11, "浙江"),
           new City("台州", 28.68, 121.42, "浙江"),
           new City("丽水", 28.47, 119.91, "浙江"),
           new City("合肥", 31.82, 117.23, "安徽"),
           new City("芜湖", 31.33, 118.38, "安徽"),
           new City("蚌埠", 32.92, 117.39, "安徽"),
           new City("淮南", 32.63, 117.02, "安徽"),
           new City("马鞍山", 31.68, 118.51, "安徽"),
           new City("淮北", 33.97, 116.8, "安徽"),
           new City("铜陵", 30.93, 117.82, "安徽"),
           new City("安庆", 30.53, 117.05, "安徽"),
           new City("黄山", 29.71, 118.34, "安徽"),
           new City("滁州", 32.3, 118.32, "安徽"),
           new City("阜阳", 32.89, 115.81, "安徽"),
           new City("宿州", 33.64, 116.97, "安徽"),
           new City("六安", 31.74, 116.51, "安徽"),
           new City("亳州", 33.87, 115.78, "安徽"),
           new City("池州", 30.66, 117.49, "安徽"),
           new City("宣城", 30.95, 118.76, "安徽"),
           new City("福州", 26.07, 119.3, "福建"),
           new City("厦门", 24.48, 118.09, "福建"),
           new City("莆田", 25.45, 119.01, "福建"),
           new City("三明", 26.27, 117.64, "福建"),
           new City("泉州", 24.87, 118.68, "福建"),
           new City("漳州", 24.51, 117.65, "福建"),
           new City("南平", 26.64, 118.18, "福建"),
           new City("龙岩", 25.08, 117.02, "福建"),
           new City("宁德", 26.66, 119.55, "福建"),
           new City("南昌", 28.68, 115.86, "江西"),
           new City("景德镇", 29.27, 117.18, "江西"),
           new City("萍乡", 27.63, 113.86, "江西"),
           new City("九江", 29.71, 116.0, "江西"),
           new City("新余", 27.8, 114.93, "江西"),
           new City("鹰潭", 28.25, 117.07, "江西"),
           new City("赣州", 25.83, 114.93, "江西"),
           new City("吉安", 27.11, 114.99, "江西"),
           new City("宜春", 27.8, 114.39, "江西"),
           new City("抚州", 28.0, 116.36, "江西"),
           new City("上饶", 28.45, 117.97, "江西"),
           new City("济南", 36.65, 116.99, "山东"),
           new City("青岛", 36.07, 120.38, "山东"),
           new City("淄博", 36.81, 118.06, "山东"),
           new City("枣庄", 34.81, 117.33, "山东"),
           new City("东营", 37.46, 118.67, "山东"),
           new City("烟台", 37.46, 121.45, "山东"),
           new City("潍坊", 36.71, 119.16, "山东"),
           new City("济宁", 35.41, 116.59, "山东"),
           new City("泰安", 36.2, 117.09, "山东"),
           new City("威海", 37.51, 122.12, "山东"),
           new City("日照", 35.38, 119.53, "山东"),
           new City("临沂", 35.1, 118.35, "山东"),
           new City("德州", 37.44, 116.36, "山东"),
           new City("聊城", 36.45, 115.97, "山东"),
           new City("滨州", 37.38, 117.97, "山东"),
           new City("菏泽", 35.23, 115.48, "山东"),
           new City("郑州", 34.75, 113.65, "河南"),
           new City("开封", 34.8, 114.31, "河南"),
           new City("洛阳", 34.62, 112.45, "河南"),
           new City("平顶山", 33.77, 113.19, "河南"),
           new City("安阳", 36.1, 114.39, "河南"),
           new City("鹤壁", 35.75, 114.3, "河南"),
           new City("新乡", 35.3, 113.87, "河南"),
           new City("焦作", 35.24, 113.24, "河南"),
           new City("濮阳", 35.76, 115.03, "河南"),
           new City("许昌", 34.02, 113.85, "河南"),
           new City("漯河", 33.58, 114.02, "河南"),
           new City("三门峡", 34.77, 111.2, "河南"),
           new City("南阳", 33.01, 112.53, "河南"),
           new City("商丘", 34.44, 115.65, "河南"),
           new City("信阳", 32.15, 114.09, "河南"),
           new City("周口", 33.63, 114.65, "河南"),
           new City("驻马店", 32.98, 114.03, "河南"),
           new City("武汉", 30.59, 114.31, "湖北"),
           new City("黄石", 30.2, 115.04, "湖北"),
           new City("十堰", 32.63, 110.8, "湖北"),
           new City("宜昌", 30.69, 111.29, "湖北"),
           new City("襄阳", 32.01, 112.14, "湖北"),
           new City("鄂州", 30.4, 114.89, "湖北"),
           new City("荆门", 31.04, 112.2, "湖北"),
           new City("孝感", 30.92, 113.91, "湖北"),
           new City("荆州", 30.33, 112.24, "湖北"),
           new City("黄冈", 30.45, 114.87, "湖北"),
           new City("咸宁", 29.84, 114.32, "湖北"),
           new City("随州", 31.72, 113.38, "湖北"),
           new City("恩施州", 30.27, 109.49, "湖北"),
           new City("长沙", 28.23, 112.94, "湖南"),
           new City("株洲", 27.83, 113.13, "湖南"),
           new City("湘潭", 27.83, 112.94, "湖南"),
           new City("衡阳", 26.89, 112.57, "湖南"),
           new City("邵阳", 27.24, 111.47, "湖南"),
           new City("岳阳", 29.37, 113.09, "湖南"),
           new City("常德", 29.04, 111.69, "湖南"),
           new City("张家界", 29.12, 110.48, "湖南"),
           new City("益阳", 28.55, 112.33, "湖南"),
           new City("郴州", 25.77, 113.01, "湖南"),
           new City("永州", 26.42, 111.61, "湖南"),
           new City("怀化", 27.55, 109.98, "湖南"),
           new City("娄底", 27.7, 112.0, "湖南"),
           new City("湘西州", 28.31, 109.74, "湖南"),
           new City("广州", 23.13, 113.26, "广东"),
           new City("韶关", 24.81, 113.6, "广东"),
           new City("深圳", 22.54, 114.06, "广东"),
           new City("珠海", 22.27, 113.58, "广东"),
           new City("汕头", 23.35, 116.68, "广东"),
           new City("佛山", 23.02, 113.12, "广东"),
           new City("江门", 22.58, 113.08, "广东"),
           new City("湛江", 21.27, 110.36, "广东"),
           new City("茂名", 21.66, 110.92, "广东"),
           new City("肇庆", 23.05, 112.47, "广东"),
           new City("惠州", 23.11, 114.42, "广东"),
           new City("梅州", 24.29, 116.12, "广东"),
           new City("汕尾", 22.79, 115.37, "广东"),
           new City("河源", 23.74, 114.7, "广东"),
           new City("阳江", 21.86, 111.98, "广东"),
           new City("清远", 23.68, 113.06, "广东"),
           new City("东莞", 23.02, 113.75, "广东"),
           new City("中山", 22.52, 113.38, "广东"),
           new City("潮州", 23.67, 116.62, "广东"),
           new City("揭阳", 23.55, 116.37, "广东"),
           new City("云浮", 22.92, 112.04, "广东"),
           new City("南宁", 22.82, 108.32, "广西"),
           new City("柳州", 24.33, 109.41, "广西"),
           new City("桂林", 25.27, 110.29, "广西"),
           new City("梧州", 23.48, 111.28, "广西"),
           new City("北海", 21.48, 109.12, "广西"),
           new City("防城港", 21.61, 108.35, "广西"),
           new City("钦州", 21.98, 108.62, "广西"),
           new City("贵港", 23.1, 109.6, "广西"),
           new City("玉林", 22.63, 110.15, "广西"),
           new City("百色", 23.9, 106.62, "广西"),
           new City("贺州", 24.4, 111.56, "广西"),
           new City("河池", 24.69, 108.09, "广西"),
           new City("来宾", 23.73, 109.23, "广西"),
           new City("崇左", 22.38, 107.36, "广西"),
           new City("海口", 20.02, 110.35, "海南"),
           new City("三亚", 18.25, 109.5, "海南"),
           new City("成都", 30.57, 104.07, "四川"),
           new City("自贡", 29.35, 104.78, "四川"),
           new City("攀枝花", 26.58, 101.72, "四川"),
           new City("泸州", 28.87, 105.44, "四川"),
           new City("德阳", 31.13, 104.4, "四川"),
           new City("绵阳", 31.47, 104.73, "四川"),
           new City("广元", 32.44, 105.84, "四川"),
           new City("遂宁", 30.53, 105.57, "四川"),
           new City("内江", 29.58, 105.06, "四川"),
           new City("乐山", 29.56, 103.77, "四川"),
           new City("南充", 30.84, 106.11, "四川"),
           new City("眉山", 30.08, 103.85, "四川"),
           new City("宜宾", 28.77, 104.63, "四川"),
           new City("广安", 30.47, 106.63, "四川"),
           new City("达州", 31.21, 107.47, "四川"),
           new City("雅安", 30.01, 103.04, "四川"),
           new City("巴中", 31.87, 106.75, "四川"),
           new City("资阳", 30.13, 104.65, "四川"),
           new City("阿坝州", 31.9, 102.22, "四川"),
           new City("甘孜州", 31.62, 99.99, "四川"),
           new City("凉山州", 27.89, 102.27, "四川"),
           new City("贵阳", 26.65, 106.71, "贵州"),
           new City("六盘水", 26.59, 104.83, "贵州"),
           new City("遵义", 27.73, 106.93, "贵州"),
           new City("安顺", 26.25, 105.95, "贵州"),
           new City("毕节", 27.3, 105.29, "贵州"),
           new City("铜仁", 27.72, 109.19, "贵州"),
           new City("昆明", 25.04, 102.68, "云南"),
           new City("曲靖", 25.49, 103.8, "云南"),
           new City("玉溪", 24.35, 102.55, "云南"),
           new City("保山", 25.11, 99.17, "云南"),
           new City("昭通", 27.34, 103.72, "云南"),
           new City("丽江", 26.87, 100.23, "云南"),
           new City("普洱", 22.78, 100.97, "云南"),
           new City("临沧", 23.88, 100.09, "云南"),
           new City("大理州", 25.59, 100.23, "云南"),
           new City("拉萨", 29.65, 91.17, "西藏"),
           new City("日喀则", 29.25, 88.88, "西藏"),
           new City("昌都", 31.14, 97.17, "西藏"),
           new City("林芝", 29.65, 94.36, "西藏"),
           new City("山南", 29.24, 91.77, "西藏"),
           new City("那曲", 31.48, 92.05, "西藏"),
           new City("西安", 34.26, 108.94, "陕西"),
           new City("铜川", 35.08, 108.97, "陕西"),
           new City("宝鸡", 34.36, 107.24, "陕西"),
           new City("咸阳", 34.33, 108.72, "陕西"),
           new City("渭南", 34.5, 109.51, "陕西"),
           new City("延安", 36.59, 109.49, "陕西"),
           new City("汉中", 33.07, 107.03, "陕西"),
           new City("榆林", 38.29, 109.73, "陕西"),
           new City("安康", 32.69, 109.03, "陕西"),
           new City("商洛", 33.87, 109.93, "陕西"),
           new City("兰州", 36.06, 103.83, "甘肃"),
           new City("嘉峪关", 39.81, 98.23, "甘肃"),
           new City("金昌", 38.52, 102.19, "甘肃"),
           new City("白银", 36.55, 104.14, "甘肃"),
           new City("天水", 34.58, 105.72, "甘肃"),
           new City("武威", 37.93, 102.64, "甘肃"),
           new City("张掖", 38.93, 100.45, "甘肃"),
           new City("平凉", 35.55, 106.67, "甘肃"),
           new City("酒泉", 39.74, 98.51, "甘肃"),
           new City("庆阳", 35.73, 107.64, "甘肃"),
           new City("定西", 35.58, 104.63, "甘肃"),
           new City("陇南", 33.4, 104.92, "甘肃"),
           new City("西宁", 36.62, 101.78, "青海"),
           new City("海东", 36.5, 102.1, "青海"),
           new City("银川", 38.49, 106.23, "宁夏"),
           new City("石嘴山", 38.99, 106.38, "宁夏"),
           new City("吴忠", 37.99, 106.2, "宁夏"),
           new City("固原", 36.02, 106.24, "宁夏"),
           new City("中卫", 37.51, 105.19, "宁夏"),
           new City("乌鲁木齐", 43.83, 87.62, "新疆"),
           new City("克拉玛依", 45.59, 84.87, "新疆"),
           new City("吐鲁番", 42.95, 89.17, "新疆"),
           new City("哈密", 42.83, 93.51, "新疆"),
           new City("昌吉州", 44.02, 87.31, "新疆"),
           new City("博州", 44.9, 82.07, "新疆"),
           new City("巴州", 41.76, 86.15, "新疆"),
           new City("阿克苏", 41.17, 80.26, "新疆"),
           new City("喀什", 39.47, 75.99, "新疆"),
           new City("伊犁州", 43.92, 81.33, "新疆"),
           new City("塔城", 46.75, 82.98, "新疆"),
           new City("阿勒泰", 47.85, 88.14, "新疆"),
           new City("香港", 22.32, 114.17, "香港"),
           new City("澳门", 22.2, 113.55, "澳门"),
           new City("兴安盟", 46.08, 122.05, "内蒙古"),
           new City("锡林郭勒盟", 43.93, 116.08, "内蒙古"),
           new City("阿拉善盟", 38.84, 105.67, "内蒙古"),
           new City("延边州", 42.89, 129.51, "吉林"),
           new City("大兴安岭", 52.34, 124.71, "黑龙江"),
           new City("儋州", 19.52, 109.58, "海南"),
           new City("三沙", 16.83, 112.33, "海南"),
           new City("黔西南州", 25.09, 104.9, "贵州"),
           new City("黔东南州", 26.58, 107.98, "贵州"),
           new City("黔南州", 26.26, 107.52, "贵州"),
           new City("楚雄州", 25.04, 101.55, "云南"),
           new City("红河州", 23.37, 103.38, "云南"),
           new City("文山州", 23.37, 104.25, "云南"),
           new City("西双版纳州", 22.01, 100.8, "云南"),
           new City("德宏州", 24.43, 98.59, "云南"),
           new City("怒江州", 25.82, 98.86, "云南"),
           new City("迪庆州", 27.83, 99.7, "云南"),
           new City("阿里", 32.5, 80.1, "西藏"),
           new City("临夏州", 35.6, 103.21, "甘肃"),
           new City("甘南州", 34.98, 102.91, "甘肃"),
           new City("海北州", 36.96, 100.9, "青海"),
           new City("黄南州", 35.52, 102.02, "青海"),
           new City("海南州", 36.28, 100.62, "青海"),
           new City("果洛州", 34.47, 100.24, "青海"),
           new City("玉树州", 33.0, 97.01, "青海"),
           new City("海西州", 37.37, 97.37, "青海"),
           new City("克州", 39.72, 76.17, "新疆"),
           new City("和田", 37.11, 79.93, "新疆"),
           new City("台北", 25.03, 121.56, "台湾"),
           new City("新北", 25.01, 121.46, "台湾"),
           new City("桃园", 24.99, 121.3, "台湾"),
           new City("台中", 24.15, 120.68, "台湾"),
           new City("台南", 22.99, 120.2, "台湾"),
           new City("高雄", 22.63, 120.3, "台湾"),
           new City("基隆", 25.13, 121.74, "台湾"),
           new City("新竹", 24.8, 120.97, "台湾"),
           new City("嘉义", 23.48, 120.45, "台湾"),
           new City("宜兰", 24.75, 121.75, "台湾"),
           new City("花莲", 23.99, 121.61, "台湾"),
           new City("台东", 22.75, 121.15, "台湾"),
           new City("南投", 23.91, 120.68, "台湾"),
           new City("屏东", 22.67, 120.49, "台湾"),
           new City("彰化", 24.08, 120.54, "台湾"),
           new City("云林", 23.71, 120.43, "台湾"),
           new City("苗栗", 24.56, 120.82, "台湾")
    });

    // District coordinates of the four municipalities; the map is built but not kept.
    static {
        // Java runs static initialisers in text order, so this block runs after cities has been
        // assigned; its four keys equal the names of the first four entries in cities.
        MapsKt.mapOf(
           new Pair("北京", CollectionsKt.listOf(new District[]{
                           new District("东城", 39.93, 116.42),
                           new District("西城", 39.91, 116.37),
                           new District("朝阳", 39.92, 116.48),
                           new District("海淀", 39.96, 116.31),
                           new District("丰台", 39.86, 116.28),
                           new District("石景山", 39.91, 116.19),
                           new District("通州", 39.88, 116.66),
                           new District("顺义", 40.13, 116.65),
                           new District("昌平", 40.22, 116.23),
                           new District("大兴", 39.73, 116.34),
                           new District("房山", 39.75, 116.14),
                           new District("门头沟", 39.94, 116.11),
                           new District("平谷", 40.17, 117.12),
                           new District("怀柔", 40.32, 116.63),
                           new District("密云", 40.38, 116.84),
                           new District("延庆", 40.45, 115.97)
           })),
           new Pair("天津", CollectionsKt.listOf(new District[]{
                           new District("和平", 39.12, 117.21),
                           new District("河东", 39.13, 117.25),
                           new District("河西", 39.11, 117.22),
                           new District("南开", 39.14, 117.15),
                           new District("河北", 39.15, 117.18),
                           new District("红桥", 39.17, 117.15),
                           new District("东丽", 39.09, 117.31),
                           new District("西青", 39.03, 117.01),
                           new District("津南", 38.99, 117.39),
                           new District("北辰", 39.22, 117.13),
                           new District("武清", 39.38, 117.04),
                           new District("宝坻", 39.72, 117.31),
                           new District("滨海", 39.03, 117.71),
                           new District("宁河", 39.33, 117.83),
                           new District("静海", 38.93, 116.92),
                           new District("蓟州", 40.05, 117.41)
           })),
           new Pair("上海", CollectionsKt.listOf(new District[]{
                           new District("黄浦", 31.23, 121.48),
                           new District("徐汇", 31.19, 121.44),
                           new District("长宁", 31.22, 121.42),
                           new District("静安", 31.23, 121.45),
                           new District("普陀", 31.25, 121.4),
                           new District("虹口", 31.26, 121.5),
                           new District("杨浦", 31.26, 121.53),
                           new District("闵行", 31.12, 121.38),
                           new District("宝山", 31.4, 121.49),
                           new District("嘉定", 31.39, 121.27),
                           new District("浦东", 31.22, 121.54),
                           new District("金山", 30.74, 121.34),
                           new District("松江", 31.03, 121.23),
                           new District("青浦", 31.15, 121.12),
                           new District("奉贤", 30.92, 121.47),
                           new District("崇明", 31.63, 121.4)
           })),
           new Pair("重庆", CollectionsKt.listOf(new District[]{
                           new District("渝中", 29.56, 106.57),
                           new District("江北", 29.61, 106.57),
                           new District("南岸", 29.52, 106.66),
                           new District("沙坪坝", 29.54, 106.46),
                           new District("九龙坡", 29.5, 106.51),
                           new District("大渡口", 29.49, 106.48),
                           new District("渝北", 29.72, 106.63),
                           new District("巴南", 29.38, 106.54),
                           new District("北碚", 29.8, 106.4),
                           new District("万州", 30.81, 108.41),
                           new District("涪陵", 29.7, 107.39),
                           new District("黔江", 29.53, 108.77),
                           new District("长寿", 29.86, 107.08),
                           new District("江津", 29.29, 106.26),
                           new District("合川", 30.0, 106.27),
                           new District("永川", 29.36, 105.93)
           }))
        );
    }


    /**
     * Turns a Maidenhead grid string into province text followed by city text. Input that is null,
     * or empty after StringsKt.trim, gives "------". Non-empty input that does not decode is returned as
     * it stands after StringsKt.trim.
     */
    public static String findCityByGrid(final String maidenhead) {
        // Set by the distance scan further down; it stays null on every path where location is
        // null.
        City nearest = null;
        // Holds the decoded centre as a Pair of latitude then longitude, or null when the locator
        // cannot be decoded; every branch of the block below assigns it before it is read.
        Pair location;

        // Trimming comes first, so surrounding spaces neither count toward the four-character
        // minimum nor appear in text returned on failure.
        String grid = maidenhead != null ? StringsKt.trim(maidenhead).toString() : null;
        // Null input is turned into empty text so it follows exactly the same path as blank input.
        if (grid == null) {
            grid = "";
        }
        {
            // Decode a Maidenhead locator (field, square, optional subsquare) to the centre point
            if (grid.length() >= 4) {
                // Upper-casing with Locale.ROOT lets a lower-case locator such as "om89" decode
                // the same as "OM89" whatever the default locale is, and it also upper-cases the
                // subsquare letters read below. The fallback return uses grid, not this value, so
                // undecodable input keeps its original case.
                var value = grid.toUpperCase(Locale.ROOT);
                // Field letters are offsets from 'A': a character before 'A' gives a negative
                // value and anything past 'R' gives 18 or more, and both are rejected below. For
                // "OM89", 'O' gives lon1 = 14 and 'M' gives lat1 = 12.
                var lon1 = value.charAt(0) - 'A';
                var lat1 = value.charAt(1) - 'A';
                // Character.digit returns -1 for a character that is not a decimal digit, and that
                // is turned into null so the single null check below rejects it. It also accepts
                // other Unicode decimal digits, not just ASCII '0' to '9'.
                Integer lon2 = Character.digit(value.charAt(2), 10);
                if (lon2 < 0) lon2 = null;
                // For "OM89", the third and fourth characters give lon2 = 8 and lat2 = 9.
                Integer lat2 = Character.digit(value.charAt(3), 10);
                if (lat2 < 0) lat2 = null;
                // Fields must lie from 0 to 17 (A to R) and squares from 0 to 9. Failing any one
                // of the four checks makes the whole locator undecodable, even if the later
                // characters are valid.
                if (lon1 < 0 || (lon1 >= 18) || lat1 < 0 || (lat1 >= 18) ||
                        lon2 == null || lat2 == null) {
                    location = null;
                } else {
                    // Subsquare letters are optional. They are used only when both lie in A to X
                    // after upper-casing; otherwise decoding uses the square centre. Characters
                    // beyond the sixth are never read.
                    var hasExt = false;
                    var lon3 = 0;
                    var lat3 = 0;
                    // A length of five counts as having no subsquare, because both the fifth and
                    // sixth characters are needed for the pair.
                    if (value.length() >= 6) {
                        lon3 = value.charAt(4) - 'A';
                        lat3 = value.charAt(5) - 'A';
                        // An invalid pair such as "OM89!!" or "OM89AZ" ('Z' gives 25) is dropped
                        // silently rather than failing the locator. Both offsets are reset to zero
                        // and the result is the four-character square centre.
                        if (lon3 < 0 || (lon3 >= 24) || lat3 < 0 || (lat3 >= 24)) {
                            lon3 = 0;
                            lat3 = 0;
                        } else {
                            hasExt = true;
                        }
                    }

                    double lat;
                    double lon;

                    // Which formula applies depends only on hasExt, so a locator with a rejected
                    // subsquare pair decodes to exactly the same point as its first four
                    // characters.
                    if (!hasExt) {
                        // A field spans 10 degrees of latitude and a square 1 degree, counted up
                        // from -90; the added 0.5 moves from the square's south edge to its
                        // centre. For "OM89": 12 × 10 − 90 + 9 + 0.5 = 39.5.
                        lat = lat1 * 10 + -90d + lat2 + 0.5;
                        // Longitude fields span 20 degrees and squares 2 degrees, counted from
                        // -180; adding 1 moves to the centre of the square. For "OM89": 14 × 20 −
                        // 180 + 8 × 2 + 1 = 117.
                        lon = lon1 * 20 + -180d + lon2 * 2 + 1;
                    } else {
                        // A subsquare row is 1/24 degree tall, so 0.5/24 is half a row and reaches
                        // its centre. For "OM89AB", lat3 is 1, giving 39 + 1/24 + 0.5/24 =
                        // 39.0625.
                        lat = lat1 * 10 + -90d + lat2 + lat3 / 24.0 + 0.5 / 24.0;
                        // A subsquare column is 1/12 degree wide, so 1/24 is half a column. For
                        // "OM89AB", lon3 is 0, giving 116 + 0 + 1/24 ≈ 116.0417.
                        lon = lon1 * 20 + -180d + lon2 * 2 + lon3 / 12.0 + 1 / 24.0;
                    }
                    // The order matters: getFirst is read as latitude and getSecond as longitude
                    // below.
                    location = new Pair(lat, lon);
                }
            } else {
                location = null;
            }
        }

        // Undecodable input reaches this branch: fewer than four characters, or a bad field or
        // square character. Only trimmed-empty text returns the placeholder here; any other text
        // drops through to the final return of grid.
        if (location == null) {
            if (grid.isEmpty()) {
                return "------";
            }
        } else {
            // The casts through Number unwrap the boxed doubles stored in the Pair.
            var centerLat = ((Number) location.getFirst()).doubleValue();
            var centerLon = ((Number) location.getSecond()).doubleValue();
            // A degree of longitude shrinks with the cosine of latitude, so scaling the longitude
            // difference by it keeps both axes roughly comparable in ground distance. The 0.2
            // floor takes over above about 78.5 degrees of latitude, where the cosine falls below
            // 0.2. For the "OM89" centre at 39.5 degrees the scale is about 0.772.
            var regionScale = RangesKt.coerceAtLeast(
                    Math.abs(Math.cos(Math.toRadians(centerLat))),
                    0.2
            );

            // Nearest city, with the longitude difference scaled by latitude
            var nearestDistance = Double.POSITIVE_INFINITY;
            // Every decodable locator is matched to some entry, however far it lies from all of
            // them; there is no distance cut-off. Tracing "OM89" from centre (39.5, 117): 廊坊 at
            // (39.52, 116.7) scores 0.02² + (−0.3 × 0.772)² ≈ 0.054. That beats 天津 at about 0.161
            // and 北京 at about 0.374, so 廊坊 is chosen.
            for (var city : cities) {
                var deltaLat = city.latitude - centerLat;
                // Only the longitude difference is scaled; a degree of latitude is treated as the
                // same length everywhere.
                var deltaLon = (city.longitude - centerLon) * regionScale;
                // The square root is left out because it does not change which distance is
                // smallest; the values are squared degrees, not kilometres.
                var distance = Math.pow(deltaLat, 2)
                        + Math.pow(deltaLon, 2);
                // A NaN distance never passes this test, so an entry with NaN coordinates can
                // never be chosen.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = city;
                }
            }
            // nearest stays null only if no distance compared below infinity. In that case the
            // method falls through to return grid.
            if (nearest != null) {
                // Province text is trimmed before lookup, so stray spaces do not prevent an exact
                // key match.
                var province = StringsKt.trim(nearest.province).toString();
                // The keys are full official names, while every province value in cities is a
                // short form. For those entries this lookup returns null and the suffix fallback
                // gives the result; for example, "北京" is not a key, because the key is "北京市".
                String shortProvince = (String) MapsKt.mapOf(
                        new Pair("北京市", "北京"),
                        new Pair("天津市", "天津"),
                        new Pair("上海市", "上海"),
                        new Pair("重庆市", "重庆"),
                        new Pair("内蒙古自治区", "内蒙古"),
                        new Pair("广西壮族自治区", "广西"),
                        new Pair("西藏自治区", "西藏"),
                        new Pair("宁夏回族自治区", "宁夏"),
                        new Pair("新疆维吾尔自治区", "新疆"),
                        new Pair("香港特别行政区", "香港"),
                        new Pair("澳门特别行政区", "澳门"),
                        new Pair("台湾省", "台湾")
                ).get(province);

                // When the province text is not a key above, it goes through StringsKt.removeSuffix first with
                // "省", then with "市".
                if (shortProvince == null) {
                    // removeSuffix strips at most one occurrence of each suffix, only at the end,
                    // and returns the text unchanged when it does not end with that suffix. So
                    // "河北" stays "河北", while "广东省" would become "广东".
                    shortProvince = StringsKt.removeSuffix(StringsKt.removeSuffix(province, "省"), "市");
                }

                // The name is trimmed before lookup for the same exact-match reason as the
                // province.
                var city = StringsKt.trim(nearest.name).toString();
                String shortCity;
                // An empty trimmed name contributes nothing, so the result is then just the
                // province part.
                if (city.isEmpty()) {
                    shortCity = "";
                } else {
                    // Both the full autonomous-prefecture names and the short "州" forms are keys,
                    // so either spelling maps to the same short name; "恩施州" and "恩施土家族苗族自治州" both
                    // give "恩施". The short names "博州", "巴州" and "克州" in cities are not keys, but
                    // they pass through the fallback unchanged.
                    shortCity = (String) MapsKt.mapOf(
                            new Pair("延边朝鲜族自治州", "延边"),
                            new Pair("恩施土家族苗族自治州", "恩施"),
                            new Pair("湘西土家族苗族自治州", "湘西"),
                            new Pair("阿坝藏族羌族自治州", "阿坝"),
                            new Pair("甘孜藏族自治州", "甘孜"),
                            new Pair("凉山彝族自治州", "凉山"),
                            new Pair("黔西南布依族苗族自治州", "黔西南"),
                            new Pair("黔东南苗族侗族自治州", "黔东南"),
                            new Pair("黔南布依族苗族自治州", "黔南"),
                            new Pair("楚雄彝族自治州", "楚雄"),
                            new Pair("红河哈尼族彝族自治州", "红河"),
                            new Pair("文山壮族苗族自治州", "文山"),
                            new Pair("西双版纳傣族自治州", "西双版纳"),
                            new Pair("大理白族自治州", "大理"),
                            new Pair("德宏傣族景颇族自治州", "德宏"),
                            new Pair("怒江傈僳族自治州", "怒江"),
                            new Pair("迪庆藏族自治州", "迪庆"),
                            new Pair("临夏回族自治州", "临夏"),
                            new Pair("甘南藏族自治州", "甘南"),
                            new Pair("海北藏族自治州", "海北"),
                            new Pair("黄南藏族自治州", "黄南"),
                            new Pair("海南藏族自治州", "海南"),
                            new Pair("果洛藏族自治州", "果洛"),
                            new Pair("玉树藏族自治州", "玉树"),
                            new Pair("海西蒙古族藏族自治州", "海西"),
                            new Pair("昌吉回族自治州", "昌吉"),
                            new Pair("博尔塔拉蒙古自治州", "博州"),
                            new Pair("巴音郭楞蒙古自治州", "巴州"),
                            new Pair("克孜勒苏柯尔克孜自治州", "克州"),
                            new Pair("伊犁哈萨克自治州", "伊犁"),
                            new Pair("延边州", "延边"),
                            new Pair("恩施州", "恩施"),
                            new Pair("湘西州", "湘西"),
                            new Pair("阿坝州", "阿坝"),
                            new Pair("甘孜州", "甘孜"),
                            new Pair("凉山州", "凉山"),
                            new Pair("黔西南州", "黔西南"),
                            new Pair("黔东南州", "黔东南"),
                            new Pair("黔南州", "黔南"),
                            new Pair("楚雄州", "楚雄"),
                            new Pair("红河州", "红河"),
                            new Pair("文山州", "文山"),
                            new Pair("西双版纳州", "西双版纳"),
                            new Pair("大理州", "大理"),
                            new Pair("德宏州", "德宏"),
                            new Pair("怒江州", "怒江"),
                            new Pair("迪庆州", "迪庆"),
                            new Pair("临夏州", "临夏"),
                            new Pair("甘南州", "甘南"),
                            new Pair("海北州", "海北"),
                            new Pair("黄南州", "黄南"),
                            new Pair("海南州", "海南"),
                            new Pair("果洛州", "果洛"),
                            new Pair("玉树州", "玉树"),
                            new Pair("海西州", "海西"),
                            new Pair("昌吉州", "昌吉"),
                            new Pair("伊犁州", "伊犁")
                    ).get(city);

                    // The fallback calls StringsKt.removeSuffix with "自治州" innermost, then "地区", "盟" and finally
                    // "市". Changing the nesting changes which suffix is handled first.
                    if (shortCity == null) {
                        // Names with none of these suffixes come through unchanged. For example,
                        // "吉林市" loses "市" to become "吉林", "兴安盟" loses "盟" to become "兴安", and "廊坊"
                        // stays "廊坊".
                        shortCity = StringsKt.removeSuffix(
                                StringsKt.removeSuffix(
                                        StringsKt.removeSuffix(
                                                StringsKt.removeSuffix(city, "自治州"),
                                                "地区"
                                        ),
                                        "盟"
                                ),
                                "市"
                        );
                    }
                }
                // The two parts are joined with no separator; for "OM89" this gives "河北" + "廊坊" =
                // "河北廊坊".
                return shortProvince + shortCity;
            }
        }

        // The trimmed text is returned in its original case; for example, " zz99 " comes back as
        // "zz99", because 'Z' is past the field range.
        return grid;
    }
}
