/*
 * Holds the domain name in one static field; the last setName wins, and the value is null before
 * any set.
 */
package ctd.util;

/**
 * 应用域名称，由 applicationDomain 标签在解析时设置，之后的标签读取它为服务命名
 */
public class AppContextHolder {

    private static String name;

    public static String getName() {
        return name;
    }

    public static void setName(String name) {
        AppContextHolder.name = name;
    }
}
