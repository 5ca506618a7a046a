/*
 * Parses response bodies with fastjson for classes that name this parser in @HttpResponse;
 * checkResponse accepts every response.
 */
package app.velvora.com.rangecontrol.model;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;
import java.util.List;

import org.xutils.common.util.ParameterizedTypeUtil;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

public class JsonResponseParser implements ResponseParser {

    @Override
    public void checkResponse(UriRequest request) throws Throwable {
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable {
        // For List<Division>, type argument 0 gives Division for parseArray; any other type is
        // parsed as a single JSON object.
        if (resultClass == List.class) {
            //获取List中的类型
            Class<?> itemType = (Class<?>) ParameterizedTypeUtil.getParameterizedType(resultType, List.class, 0);
            return JSON.parseArray(result, itemType);
        } else {
            return JSON.parseObject(result, resultType);
        }
    }

}
