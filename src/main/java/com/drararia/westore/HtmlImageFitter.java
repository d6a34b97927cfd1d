package com.drararia.westore;

public class HtmlImageFitter {

    /**
     * 给 HTML 字符串中的 <img> 标签设置 width="100%" 和 height="auto"
     *
     * @param html 原始 HTML 字符串
     * @return 修改后的 HTML 字符串
     */
    public String fitImagesToWidth(String html) {
        // 解析 HTML 为 Document
        org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html);

        // 选择所有 <img> 元素，为每个 <img> 设置宽高属性
        for (org.jsoup.nodes.Element img : doc.select("img")) {
            // Every matched img gets both attributes; HTML without any img is only re-serialized.
            img.attr("width", "100%").attr("height", "auto");
        }

        // 输出修改后的 HTML
        return doc.toString();
    }
}
