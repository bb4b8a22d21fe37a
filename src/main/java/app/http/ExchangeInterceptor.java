/*
 * Interceptor step that opens a new stream on the chain's allocation and passes the request,
 * allocation, stream and connection on to the next step.
 */
package app.http;

import app.chain.RealChain;
import app.engine.Interceptor;
import app.engine.Request;
import app.engine.Response;
import app.engine.ThreadGuard;

public final class ExchangeInterceptor implements Interceptor {
    public final ThreadGuard client;

    public ExchangeInterceptor(ThreadGuard client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) {
        RealChain realChain = (RealChain) chain;
        Request request = realChain.request();
        Allocation allocation = realChain.allocation();
        // True for every method except GET, such as POST or HEAD.
        boolean notGet = !request.method().equals("GET");
        return realChain.proceed(request, allocation, allocation.newStream(client, notGet), allocation.connection());
    }
}
