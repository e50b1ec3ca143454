/*
 * Maps one SAX item element's attributes into an Item, using -1 to mark an absent page number or
 * size. Page numbers are converted with plain Integer.valueOf only when present, the size only
 * when non-empty, and id through LangUtils. check, name and sect are copied as strings.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import android.text.TextUtils;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.parser.mapper.Mapper;

import org.xml.sax.Attributes;

/**
 * Mapper de items parseados desde SAX parser a objetos normales (pojos)
 */
public class ItemXMLManualMapper implements Mapper<Item, Attributes> {

    /**
     * Mapea el objeto parseado a un pojo
     */
    @Override
    public Item map(Attributes dataSource) {
        Item item = new Item();

        item.setCheck(dataSource.getValue("check"));

        // Si falta el atributo se usa -1
        String horzPagNumStr = dataSource.getValue("horzPagNum");
        if (horzPagNumStr == null) {
            item.setHorzPagNum(-1);
        } else {
            item.setHorzPagNum(Integer.valueOf(horzPagNumStr));
        }

        // Same rule as horzPagNum: vertPagNum="3" gives 3, and no attribute gives -1.
        String vertPagNumStr = dataSource.getValue("vertPagNum");
        if (vertPagNumStr == null) {
            item.setVertPagNum(-1);
        } else {
            item.setVertPagNum(Integer.valueOf(vertPagNumStr));
        }

        item.setId(LangUtils.Integer.valueOf(dataSource.getValue("id")));
        item.setName(dataSource.getValue("name"));

        item.setSect(dataSource.getValue("sect"));

        // TextUtils.isEmpty covers both a missing attribute (null) and an empty string, so size=""
        // also ends as -1, while size="2048" gives 2048.
        String sizeStr = dataSource.getValue("size");
        int sizeInt = -1;
        if (!TextUtils.isEmpty(sizeStr)) {
            sizeInt = LangUtils.Integer.valueOf(sizeStr);
        }
        item.setSize(sizeInt);

        return item;

    }
}
