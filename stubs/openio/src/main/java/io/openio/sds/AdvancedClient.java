// Stand-in for the OpenIO SDS client with its advanced calls, which the program uses as its client.
package io.openio.sds;

public interface AdvancedClient extends Client {
}
