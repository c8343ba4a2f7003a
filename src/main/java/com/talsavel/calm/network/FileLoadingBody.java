/*
 * Wraps an OkHttp response so that reading its body reports download progress. Type and length are
 * taken from the wrapped body, and each read through source() posts the total length and the bytes
 * read so far as a FileLoadingBean on the shared RxBus.
 */
package com.talsavel.calm.network;

import com.talsavel.calm.bean.FileLoadingBean;
import com.talsavel.calm.event.RxBus;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 文件下载监听
 */
public class FileLoadingBody extends ResponseBody {
    Response response;

    public FileLoadingBody(Response response) {
        this.response = response;
    }

    @Override
    public MediaType contentType() {
        return response.body().contentType();
    }

    @Override
    public long contentLength() {
        return response.body().contentLength();
    }

    @Override
    public BufferedSource source() {
        return Okio.buffer(new ForwardingSource(response.body().source()) {
            long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // At end of stream read is -1, which adds nothing but still posts one more event
                // with the final total; each source() call starts its own count at zero.
                long read = super.read(sink, byteCount);
                totalRead += read == -1 ? 0 : read;
                RxBus.getInstance().post(new FileLoadingBean(contentLength(), totalRead));
                return read;
            }
        });
    }
}
