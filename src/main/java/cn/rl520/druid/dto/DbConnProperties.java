/*
 * Plain mutable holder for the driver class, JDBC URL, user name and password used to register an
 * extra data source at runtime.
 */
package cn.rl520.druid.dto;

/**
 * 数据库连接信息
 * */
public class DbConnProperties {

    private String driverClassName;

    private String url;

    private String userName;

    /**
     * May stay null; the test registers an in-memory database without setting it.
     */
    private String password;

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
