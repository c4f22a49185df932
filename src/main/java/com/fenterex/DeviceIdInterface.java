/*
 * Defines a Binder IPC contract for asking a remote service for device and per-package identifiers
 * and whether the service supports them. Proxy is the client side: each call writes the interface
 * token and any package name into a parcel, transacts with a fixed integer code, then reads back
 * an exception marker and the result. Stub is the server side: onTransact switches on the same
 * code, checks the token, calls the matching abstract method and writes the no-exception marker
 * plus the result. asInterface decides which side a caller talks to, and both sides must agree on
 * the codes and on the write and read order.
 */
package com.fenterex;

import android.os.IInterface;

public interface DeviceIdInterface extends IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.fenterex.DeviceIdInterface
{
/**
 * The descriptor is written as the interface token by every proxy call, checked by
 * enforceInterface in onTransact, and used as the key for queryLocalInterface. It must equal the
 * remote service's descriptor, or the token check fails on that side.
 */
private static final java.lang.String DESCRIPTOR = "com.zui.deviceidservice.IDeviceidInterface";
/**
 * Cast an IBinder object into a DeviceIdInterface,
 * generating a proxy if needed.
 */
public static com.fenterex.DeviceIdInterface asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// queryLocalInterface returns an object only when the binder lives in this process under this
// descriptor; calls then run directly, with no parceling.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.fenterex.DeviceIdInterface))) {
return ((com.fenterex.DeviceIdInterface)iin);
}
// Otherwise the binder is treated as remote, and a Proxy marshals each call across it.
return new com.fenterex.DeviceIdInterface.Stub.Proxy(obj);
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
String descriptor = DESCRIPTOR;
switch (code)
{
// INTERFACE_TRANSACTION is the framework's descriptor query, so it is answered without reading a
// token.
case INTERFACE_TRANSACTION:
{
reply.writeString(descriptor);
return true;
}
case TRANSACTION_getOaid:
{
// enforceInterface consumes the token that the proxy wrote first, so it must run before any
// argument is read. A mismatch throws instead of calling the method.
data.enforceInterface(descriptor);
String _result = this.getOaid();
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_getDeviceId:
{
data.enforceInterface(descriptor);
String _result = this.getDeviceId();
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_isSupported:
{
data.enforceInterface(descriptor);
boolean _result = this.isSupported();
reply.writeNoException();
// Booleans travel as the int 1 or 0; Proxy.isSupported maps any non-zero value back to true.
reply.writeInt(((_result)?(1):(0)));
return true;
}
// The package-name overloads get their own codes because dispatch uses the integer code alone, not
// the Java signature.
case TRANSACTION_getOaid_2:
{
data.enforceInterface(descriptor);
String packageName;
packageName = data.readString();
String _result = this.getOaid(packageName);
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_getDeviceId_2:
{
data.enforceInterface(descriptor);
String packageName;
packageName = data.readString();
String _result = this.getDeviceId(packageName);
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_getAppId:
{
data.enforceInterface(descriptor);
String packageName;
packageName = data.readString();
String _result = this.getAppId(packageName);
reply.writeNoException();
reply.writeString(_result);
return true;
}
}
// Codes not matched above go to Binder, which handles framework codes and returns false for the
// rest.
return super.onTransact(code, data, reply, flags);
}
static final class Proxy implements com.fenterex.DeviceIdInterface
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public final android.os.IBinder asBinder()
{
return mRemote;
}
@Override public final String getOaid() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
// transact returns false when the remote did not handle the code. Only in that case, and only with
// a default implementation registered, is the call rerouted.
boolean _status = mRemote.transact(Stub.TRANSACTION_getOaid, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().getOaid();
}
// readException rethrows an exception the remote wrote, or consumes the writeNoException marker,
// so it must come before the result is read.
_reply.readException();
_result = _reply.readString();
}
finally {
// Recycling in finally returns both parcels to the pool on every path, including the early
// default-implementation return and a thrown RemoteException.
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public final String getDeviceId() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceId, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().getDeviceId();
}
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public final boolean isSupported() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
boolean _status = mRemote.transact(Stub.TRANSACTION_isSupported, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().isSupported();
}
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public final String getOaid(String packageName) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
// The package name follows the token, matching the single readString the stub does after
// enforceInterface.
_data.writeString(packageName);
boolean _status = mRemote.transact(Stub.TRANSACTION_getOaid_2, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().getOaid(packageName);
}
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public final String getDeviceId(String packageName) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(packageName);
boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceId_2, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().getDeviceId(packageName);
}
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public final String getAppId(String packageName) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(packageName);
boolean _status = mRemote.transact(Stub.TRANSACTION_getAppId, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().getAppId(packageName);
}
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
public static com.fenterex.DeviceIdInterface sDefaultImpl;
}
/**
 * Codes are offsets 0 to 5 from FIRST_CALL_TRANSACTION, for example getAppId is
 * FIRST_CALL_TRANSACTION + 5. The remote service must use the same numbering, or calls land on the
 * wrong method.
 */
static final int TRANSACTION_getOaid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_getDeviceId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_isSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_getOaid_2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_getDeviceId_2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_getAppId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
/**
 * Proxy methods consult this only after transact returns false.
 */
public static com.fenterex.DeviceIdInterface getDefaultImpl() {
return Stub.Proxy.sDefaultImpl;
}
}
public String getOaid() throws android.os.RemoteException;
public String getDeviceId() throws android.os.RemoteException;
public boolean isSupported() throws android.os.RemoteException;
public String getOaid(String packageName) throws android.os.RemoteException;
public String getDeviceId(String packageName) throws android.os.RemoteException;
public String getAppId(String packageName) throws android.os.RemoteException;
}
