package util;

public class CONSTANTS {
    // 网站地址: 本机上的网站替身 (见 README), 测试可改为替身的端口
    public static String BaseUrl = "http://localhost:8080";
}
