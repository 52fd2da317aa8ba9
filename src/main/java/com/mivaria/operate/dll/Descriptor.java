/*
 * Holds the metadata of one dynamic library build: SDK name, version, creation time, artifact
 * checksum and size, and where the implementation class and its APK sit. create() fills only the
 * built-in version's fields and leaves implApk, workspace, artMd5, createdAt and artSize unset.
 * The path and class-name helpers combine the fields on demand.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.support.persist.SdkFileIO;

/**
 * 动态库描述信息模型类
 */
class Descriptor {

    /**
     * 接口实现类的完整类名
     */
    public static final String IMPL_CLASS_NAME = "com.mivaria.operate.impl.OperateImpl";
    public static final String IMPL_SIMPLE_NAME = "OperateImpl";

    public String sdk;
    public String versionName;
    public int versionCode;
    public String createdAt;

    public String artMd5;
    public long artSize;

    /**
     * 接口实现类所在的 APK 的文件名
     */
    public String implApk;
    /**
     * 接口实现类包名
     */
    public String implPkg;
    /**
     * 接口实现类名称
     */
    public String implClass;
    /**
     * APK 工作目录，相对动态库根目录路径
     */
    public String workspace;

    public Descriptor() {}

    /**
     * 创建当前内置版本的描述信息，包名由完整类名去掉类名部分得到
     */
    public static Descriptor create() {
        final Descriptor descriptor = new Descriptor();
        descriptor.sdk = "operate";
        descriptor.versionName = "1.13.0";
        descriptor.versionCode = 807;
        descriptor.implClass = IMPL_SIMPLE_NAME;
        // This cuts off the simple name and the dot before it: "com.mivaria.operate.impl.OperateImpl"
        // gives "com.mivaria.operate.impl". IMPL_CLASS_NAME must end with "." plus IMPL_SIMPLE_NAME,
        // or substring gets a bad index and throws.
        descriptor.implPkg = IMPL_CLASS_NAME.substring(0,
                IMPL_CLASS_NAME.lastIndexOf(IMPL_SIMPLE_NAME) - 1);
        return descriptor;
    }

    public String getImplApkAbsPath() {
        // The path is rooted at the loader's root directory, with workspace and implApk below it;
        // both fields are null for a descriptor made by create().
        return SdkFileIO.join(DLLLoader.rootDir(), workspace, implApk);
    }

    public String getImplFullClass() {
        // For a descriptor from create(), this rebuilds IMPL_CLASS_NAME exactly, since implPkg is
        // that name minus the dot and the simple name.
        return implPkg + "." + implClass;
    }

    @Override
    public String toString() {
        // The string ends with the resolved APK path, so printing a descriptor calls
        // DLLLoader.rootDir().
        return "Descriptor{" +
                "sdk='" + sdk + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", createdAt='" + createdAt + '\'' +
                ", artMd5='" + artMd5 + '\'' +
                ", artSize=" + artSize +
                ", implApk='" + implApk + '\'' +
                ", implPkg='" + implPkg + '\'' +
                ", implClass='" + implClass + '\'' +
                ", workspace='" + workspace + '\'' +
                ", implApkAbsPath='" + getImplApkAbsPath() + '\'' +
                '}';
    }

}
