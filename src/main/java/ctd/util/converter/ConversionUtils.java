/*
 * Converts a value to the target type with Spring's shared default conversion service.
 */
package ctd.util.converter;

import org.springframework.core.convert.support.DefaultConversionService;

public class ConversionUtils {

    public static <T> T convert(Object source, Class<T> targetType) {
        return DefaultConversionService.getSharedInstance().convert(source, targetType);
    }
}
