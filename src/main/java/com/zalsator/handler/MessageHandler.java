/*
 * Turns one JSON change-event string into a CommonMessage. It parses the string with fastjson and
 * formats ts as a date-time string. For UPDATE events it then fills each old row with the columns
 * it lacks from the matching data row. Last, it rewrites the keys of every data and old row from
 * underscore style to lower camel case. Because the merge runs before the renaming, it compares
 * the original column names.
 */
package com.zalsator.handler;

import com.alibaba.fastjson.JSON;
import com.zalsator.model.message.CommonMessage;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MessageHandler {

    /**
     * 对数据统一处理标准，将数据转成dto对象
     * @param json 数据内容
     * @return 统一结构的消息对象
     */
    public CommonMessage handler(String json) {

        //转化数据结构
        CommonMessage commonMessage = JSON.parseObject(json, CommonMessage.class);

        //总的事件时间 转成年月日时分秒
        commonMessage.setDateTime(getDateTime(commonMessage.getTs()));

        //将update的old数据和data数据补全
        if (commonMessage.getType().equals("UPDATE")) {
            dataConversion(commonMessage);
        }

        //下划线转驼峰
        dataMapConversionDto(commonMessage);

        return commonMessage;
    }


    /**
     * 数据补全处理
     * @param commonMessage  数据对象
     */
    private static void dataConversion(CommonMessage commonMessage) {

        // Rows of data and old are paired by index, so both lists must be non-null and old must
        // have at least as many rows as data; for example data {id=1,name=b} with old {name=a}
        // leaves old {name=a,id=1}.
        List<Map<String, String>> data = commonMessage.getData();
        List<Map<String, String>> old = commonMessage.getOld();
        //先将两个累表的大小遍历 默认数据是一样多的
        for (int i = 0; i < data.size(); i++) {
            Map<String,String> newMap = data.get(i);
            Map<String,String> oldMap = old.get(i);

            for (String key:newMap.keySet()) {
                if (!oldMap.containsKey(key)){
                    oldMap.put(key,newMap.get(key));
                }
            }
        }
    }


    /**
     * 时间转换
     * @param dateTime 毫秒值日期
     * @return String
     */
    private  static String  getDateTime(Long dateTime){

        // ts must be present, since unboxing a null Long here throws.
        Date date = new Date(dateTime);
        // Formats in the JVM default time zone.
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);

    }

    /**
     * 下划线转驼峰
     */
    private static void dataMapConversionDto(CommonMessage commonMessage) {

        // data is null for DDL events, so it is converted only when present.
        if (commonMessage.getData() != null) {

            List<Map<String, String>> zhDataMapList = new ArrayList<>();

            for (Map<String, String> stringMap : commonMessage.getData()) {

                Map<String, String> zhMap = zh(stringMap);
                zhDataMapList.add(zhMap);
            }
            commonMessage.setData(zhDataMapList);
        }

        // An empty old list is left unchanged.
        if (commonMessage.getOld() != null && commonMessage.getOld().size()>0){

            List<Map<String, String>> zhOldMapList = new ArrayList<>();

            for (Map<String, String> stringMap : commonMessage.getOld()) {

                Map<String, String> zhMap = zh(stringMap);
                zhOldMapList.add(zhMap);
            }
            commonMessage.setOld(zhOldMapList);
        }
    }


    /**
     * Lowercases each key and capitalizes every underscore-separated part after the first:
     * USER_NAME becomes userName, UserId becomes userid, and a__b becomes aB because empty parts
     * add nothing. Keys that end up equal overwrite each other in the new map.
     */
    private static Map<String, String> zh(Map<String, String> map) {

        /*转成新的map对象 其中key为小驼峰*/
        HashMap<String, String> newMap = new HashMap<>();

        for (Map.Entry<String, String> entry : map.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            String newKey = key.toLowerCase();
            StringBuffer sbf = new StringBuffer();
            if (newKey.contains("_")) {

                String[] split = newKey.split("_");
                for (int i = 0; i < split.length; i++) {
                    char[] ch = split[i].toCharArray();
                    if (i > 0 && ch.length > 0) {
                        ch[0] = Character.toUpperCase(ch[0]);
                    }
                    sbf.append(ch);
                }

            } else {
                sbf.append(newKey);
            }
            newMap.put(sbf.toString(), value);
        }
        return newMap;
    }
}
