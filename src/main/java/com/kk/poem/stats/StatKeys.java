/*
 * Holds the string names of statistics events and their parameter keys, passed as eventId and
 * paramKey arguments to the Analytics methods. Several event names come with a matching _KEY
 * constant for the parameter sent with them. The Package, Page Resume and Logic banners repeat, so
 * one group's constants can sit in more than one place. The string values, not the field names,
 * are what reach MobclickAgent and the b.a() calls: renaming a field changes nothing sent, but
 * editing a value changes the name that is sent.
 */
package com.kk.poem.stats;

/**
 * Only static final String fields and no methods; callers read them as StatKeys.NAME, as
 * reportError does with ERROR_REPORT.
 */
public class StatKeys {
    /********************Package********************/

    /**package rename problem*/
    public static final String LOCAL_PACKAGE_RENAME = "local_package_rename";
    /**
     * Parameter key for the LOCAL_PACKAGE_RENAME event. Keys and event ids are separate arguments,
     * so the same words in both do not clash.
     */
    public static final String LOCAL_PACKAGE_RENAME_KEY = "local_package_rename_key";

    /**database corruption problem*/
    public static final String DATABASE_CORRUPTION = "database_corruption3";
    /**
     * The event value ends in 3 while its key does not; the two strings are independent, and only
     * the event id carries that suffix.
     */
    public static final String DATABASE_CORRUPTION_KEY = "database_corruption_key";

    /**download md5 calculation failure*/
    public static final String DOWNLOAD_MD5_CALC_FAILED = "download_md5_calc_failed3";
    /**
     * Same pairing as above: DOWNLOAD_MD5_CALC_FAILED is the event id, and this is its parameter
     * key.
     */
    public static final String DOWNLOAD_MD5_CALC_FAILED_KEY = "download_md5_calc_failed_key";

    /********************Page Resume********************/

    //启动页面标识
    public static final String SPLASH_RESUME = "splash_resume";
    //启动页是否升级数据库
    public static final String SPLASH_UPDATE_DATABASE = "splash_update_database";
    //启动页结果标识
    public static final String SPLASH_KEY_RESULT = "splash_key_result";
    //启动页正常进入
    public static final String SPLASH_VALUE_SUCC = "splash_value_succ";
    //启动页无SD卡
    public static final String SPLASH_VALUE_WITHOUT_SDCARD = "splash_value_without_sdcard";
    //启动页空间不足
    public static final String SPLASH_VALUE_SDCARD_FULL = "splash_value_sdcard_full";
    //启动页升级数据库失败
    public static final String SPLASH_VALUE_UPDATE_FAILED = "splash_value_update_failed";

    //首页面标识
    public static final String MAIN_RESUME = "main_resume";

    //搜索页面标识
    public static final String SEARCH_RESUME = "search_resume";

    //诗词详情面标识
    public static final String DETAIL_RESUME = "detail_resume";

    //设置面标识
    public static final String SETTING_RESUME = "setting_resume";
    //设置字号： 小
    public static final String SETTING_FONTSIZE_SMALL = "setting_fontsize_small";
    //设置字号：中
    public static final String SETTING_FONTSIZE_MIDDLE = "setting_fontsize_middle";
    //设置字号：大
    public static final String SETTING_FONTSIZE_LARGE = "setting_fontsize_large";
    //设置是否保存历史记录
    public static final String SETTING_SAVE_HISTORY = "setting_save_history";

    //关于页面标识
    public static final String ABOUT_RESUME = "about_resume";

    //打赏页面标识
    public static final String TRADE_PAGE_RESUME = "trade_page_resume";

    //下载页页面标识
    public static final String DOWNLOAD_PAGE_RESUME = "download_page_resume";
    //下载页wifi自动下载
    public static final String DOWNLOAD_PAGE_WIFI_AUTO = "download_page_wifi_auto";

    //请求包问题
    public static final String REQUEST_PACKAGE = "request_package";

    //package signature problem
    public static final String PACKAGE_SIGNATURE = "package_signature";

    //广告开屏页错误
    public static final String ADS_SPLASH_ERROR = "ads_splash_error";

    //广告主页请求
    public static final String ADS_MAIN = "ads_main";

    //广告主页请求返回
    public static final String ADS_MAIN_RESULT = "ads_main_result";

    //广告主页错误
    public static final String ADS_MAIN_ERROR = "ads_main_error";

    //广告详情页请求
    public static final String ADS_DETAIL = "ads_detail";

    //广告详情页请求返回
    public static final String ADS_DETAIL_RESULT = "ads_detail_result";

    //广告详情页错误
    public static final String ADS_DETAIL_ERROR = "ads_detail_error";


    /********************Logic********************/

    //请求包KEY
    public static final String REQUEST_PACKAGE_KEY = "request_package_key";
    /**
     * A second key in the request-package group, with no event id of its own. Sending it together
     * with REQUEST_PACKAGE_KEY in one event takes onEventWithTwoParams.
     */
    public static final String REQUEST_PACKAGE_MESSAGE = "request_package_message";

    //下载事件标识
    public static final String DOWNLOAD_PACKAGE_REQUEST = "download_package_request";
    //下载事件KEY
    public static final String DOWNLOAD_PACKAGE_REQUEST_KEY = "download_package_request_key";
    //下载消息
    public static final String DOWNLOAD_PACKAGE_MESSAGE = "download_package_message";
    //注解下载开始
    public static final String DOWNLOAD_ZHUJIE_START = "download_zhujie_start";
    //背景下载开始
    public static final String DOWNLOAD_BEIJING_START = "download_beijing_start";
    //译文下载开始
    public static final String DOWNLOAD_YIWEN_START = "download_yiwen_start";
    //赏析下载开始
    public static final String DOWNLOAD_SHANGXI_START = "download_shangxi_start";
    //英文下载开始
    public static final String DOWNLOAD_YINGWEN_START = "download_yingwen_start";
    //格律下载开始
    public static final String DOWNLOAD_GELV_START = "download_gelv_start";
    //词牌下载开始
    public static final String DOWNLOAD_CIPAI_START = "download_cipai_start";

    //注解下载完成
    public static final String DOWNLOAD_ZHUJIE_FINISH = "download_zhujie_finish";
    //背景下载完成
    public static final String DOWNLOAD_BEIJING_FINISH = "download_beijing_finish";
    //译文下载完成
    public static final String DOWNLOAD_YIWEN_FINISH = "download_yiwen_finish";
    //赏析下载完成
    public static final String DOWNLOAD_SHANGXI_FINISH = "download_shangxi_finish";
    //英文下载完成
    public static final String DOWNLOAD_YINGWEN_FINISH = "download_yingwen_finish";
    //格律下载完成
    public static final String DOWNLOAD_GELV_FINISH = "download_gelv_finish";
    //词牌下载完成
    public static final String DOWNLOAD_CIPAI_FINISH = "download_cipai_finish";

    //更新对话框标识
    public static final String UPDATE_DIALOG_RESUME = "update_dialog_resume";
    //更新对话框确定
    public static final String UPDATE_DIALOG_CONFIRM = "update_dialog_confirm";

    /********************Event********************/
    //event PageResume
    public static final String EVENT_RESUME = "event_resume";
    //shortcut PageResume
    public static final String SHORTCUT_RESUME = "shortcut_resume";
    //QQ Group PageResume
    public static final String QQ_GROUP_RESUME = "qq_group_resume";
    //广告事件开屏页请求
    public static final String ADS_SPLASH = "ads_splash";
    //广告事件开屏页请求返回
    public static final String ADS_SPLASH_RESULT = "ads_splash_result";
    /********************Package********************/
    //包名
    public static final String PACKAGE_NAME = "package_name";
    //package signature md5 problem
    public static final String PACKAGE_SIGNATURE_MD5 = "package_signature_md5";

    /********************Logic********************/
    //包渠道
    public static final String PACKAGE_CHANNEL = "package_channel";
    //包渠道KEY
    public static final String PACKAGE_CHANNEL_KEY = "package_channel_key";

    /********************Page Resume********************/
    //activity_resume
    public static final String ACTIVITY_RESUME = "activity_resume";
    //activity_pause
    public static final String ACTIVITY_PAUSE = "activity_pause";

    /********************Logic********************/
    //网络类型
    public static final String NETWORK_TYPE = "network_type";
    //网络类型KEY
    public static final String NETWORK_TYPE_KEY = "network_type_key";
    //CPU分组
    public static final String MACHINE_CPU = "machine_cpu";
    //CPU分组KEY
    public static final String MACHINE_CPU_KEY = "machine_cpu_key";

    //崩溃错误及异常捕捉
    public static final String ERROR_REPORT = "error_report3";
    /**
     * The only map key used by Analytics.reportError, whose value has the form "head version:
     * reason"; that event goes to MobclickAgent only.
     */
    public static final String ERROR_REPORT_KEY = "error_report_key";

    //是否有Root权限
    public static final String HAS_ROOT_PERMISSION = "has_root_permission";
    /**
     * A second event id, distinct from HAS_ROOT_PERMISSION; HAS_ROOT_KEY is the only key declared
     * after the two event ids.
     */
    public static final String HAS_ROOT_PERMISSION2 = "has_root_permission2";
    public static final String HAS_ROOT_KEY = "has_root_key";

    //ROOT安装包
    public static final String ROOT_INSTALL_RESULT = "root_install_result";
    /**
     * Paired with ROOT_INSTALL_RESULT above; the normal-install pair below follows the same
     * event-plus-key pattern.
     */
    public static final String ROOT_INSTALL_KEY = "root_install_key";

    //普通安装包
    public static final String INSTALL_NORMAL = "install_normal";
    public static final String INSTALL_NORMAL_KEY = "install_normal_key";

    //本地包名丢失
    public static final String LOCAL_PACKAGE_MISSING = "local_package_missing3";
    /**
     * Unlike most keys here, this one carries the same 3 suffix as its event id, so event and key
     * end alike.
     */
    public static final String LOCAL_PACKAGE_MISSING_KEY = "local_package_missing_key3";

    //本地包名丢失2
    public final static String LOCAL_PACKAGE_MISSING2 = "local_package_missing2";
    /**
     * Declared public final static, which means the same as public static final. These values end
     * in 2 and differ from the pair above, so the two are sent as separate events.
     */
    public final static String LOCAL_PACKAGE_MISSING_KEY2 = "local_package_missing_key2";

    //本地包名删除
    public static final String LOCAL_PACKAGE_DELETE = "local_package_delete";
    /**
     * Last pair in the class: LOCAL_PACKAGE_DELETE is the event id, and this is its parameter key.
     */
    public static final String LOCAL_PACKAGE_DELETE_KEY = "local_package_delete_key";
}
