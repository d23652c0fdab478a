/*
 * Validates text entered by users, such as nicknames, QQ numbers, email addresses, usernames,
 * passwords and mobile numbers, and each check returns false for null or blank input through
 * isBlank. The regex checks must match the whole string, so a partial match is rejected.
 */
package com.solletia.kuaiwan.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description: 字符串校验工具类
 */
public class StringUtils {

    /**
     * 验证用户名昵称
     * 
     * @param   nickName : 字符串  
     * @return  如果是昵称返回true ,否则返回false
     */
    public static boolean checkNickName(String nickName) {
        if (!isBlank(nickName)) {
            // The length is taken from the untrimmed string, so leading and trailing spaces count
            // toward the 10-character limit.
            if (nickName.length() > 10)
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * 验证QQ号
     * 
     * @param   qq : 字符串  
     * @return  如果是QQ号码返回true ,否则返回false
     */
    public static boolean checkQQ(String qq) {
        // Requires five to fifteen digits with no leading zero: "10000" passes, while "01234" and
        // "9999" fail.
        String regex = "[1-9][0-9]{4,14}"; //腾讯QQ号从10000开始
        if (isBlank(qq)) {
            return false;
        } else {
            return qq.matches(regex);
        }
    }

    /**
     * @param   nickName : 字符串
     * @return  如果是邮箱地址返回true ,否则返回false
     */
    public static boolean checkEmail(String nickName) {
        boolean flag = false;
        if ((nickName != null) && (!"".equals(nickName))) {
            String nickName_rule = "^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$";
            Pattern p = Pattern.compile(nickName_rule);
            if (!isBlank(nickName)) {
                Matcher m = p.matcher(nickName);
                flag = m.matches();
            }
        }
        return flag;
    }

    /**
     * @param   username : 字符串  
     * @return  如果是用户名返回true ,否则返回false
     */
    public static boolean checkNoSpecialUsername(String username) {
        boolean flag = false;
        if ((username != null) && (!"".equals(username))) {
            // Together with the empty check above, the {0,20} bound means accepted names are 1 to
            // 20 letters, digits or underscores.
            String username_rule = "^[a-zA-Z0-9_]{0,20}";
            Pattern p = Pattern.compile(username_rule);
            if (!isBlank(username)) {
                Matcher m = p.matcher(username);
                flag = m.matches();
            }
        }
        return flag;
    }

    /**
     * @param password 输入的密码字符串
     * @return 如果是密码返回true,不是就返回false
     */
    public static boolean checkNoSpecialPassword(String password) {
        boolean flag = false;
        if ((password != null) && (!"".equals(password))) {
            String password_rule = "^[a-zA-Z0-9_]{6,16}";
            Pattern p = Pattern.compile(password_rule);
            if (!isBlank(password)) {
                Matcher m = p.matcher(password);
                flag = m.matches();
            }
        }
        return flag;
    }

    /**
     * @param mobile : 字符串  
     * @return  如果是手机号码返回true ,否则返回false
     */
    public static boolean checkMobile(String mobile) {
        boolean flag = false;
        // Requires eleven digits: 13 then any digit, 15 then any digit but 4, or 18 then 0 or 5 to
        // 9. "13812345678" passes, while "15412345678" and "18112345678" fail.
        String mobile_rule = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
        Pattern p = Pattern.compile(mobile_rule);
        if (isBlank(mobile)) {
            flag = false;
        } else {
            Matcher m = p.matcher(mobile);
            flag = m.matches();
        }
        return flag;
    }

    /**
     * 验证字符串是否为空
     * 
     * @param str : 字符串
     * @return 如果为空，则返回true
     */
    public static boolean isBlank(String str) {
        // trim removes leading and trailing characters up to the space character, so a string of
        // only whitespace counts as blank.
        return (str == null || str.trim().length() <= 0);
    }

}
