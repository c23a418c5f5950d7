/*
 * Holds the settings for an update check: where to fetch the version file and the APK, plus
 * version and description text. The constructor supplies default URLs, which UpdateManager
 * overwrites with any matching entries from its bundled config.
 */
package priv.zhjcas.update;

public class UpdateInfo {
    private  String version;    //版本号
    private String apk_url;     //新版本下载地址
    private String version_url; //版本文件地址
    private String description; //新版本描述

    /**
     * Only the two URLs get defaults; version and description stay null until set.
     */
    public UpdateInfo(){
        apk_url = "http://203.0.113.10/app-release.apk";
        version_url = "http://203.0.113.10/update.txt";
    }

    public String getVersion(){
        return version;
    }

    public void setVersion(String version){
        this.version = version;
    }

    public String getApkUrl(){
        return apk_url;
    }

    public void setApkUrl(String url){
        this.apk_url = url;
    }

    public String getVersionUrl(){ return version_url;}

    public void setVersionUrl(String url){this.version_url = url;}

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }
}
