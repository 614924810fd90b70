// Stand-in for the class the data-binding compiler writes (no compiler runs here): the entry DataBindingUtil looks up.
package androidx.databinding;

/** Hands binding look-ups on to the app's own mapper (and, through it, to the library's). */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.lorriro.DataBinderMapperImpl());
    }
}
