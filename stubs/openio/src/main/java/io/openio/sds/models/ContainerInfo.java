// Stand-in for the OpenIO SDS client's container description, which the program only declares.
package io.openio.sds.models;

public class ContainerInfo {
}
