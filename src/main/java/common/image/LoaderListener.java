package common.image;

/**
 * 获取图片监听接口
 *
 * @param <T>
 *          T为 图像的bitmap
 */
public interface LoaderListener<T> {
    /**
     * t is null when the load failed; url is the address that was requested.
     */
    public abstract void response(T t, String url);

}
