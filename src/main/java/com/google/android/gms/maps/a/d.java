/*
 * Declares the calls made across a binder on the map backend. The overloads that take an options
 * object for circles, ground overlays, markers, polygons, polylines or tile overlays each return a
 * separate interface type. The other methods take af wrappers, listener objects, an adapter or
 * plain values, or return state. Every method can throw RemoteException, so callers must handle a
 * failure on each call. Most methods share the name a and differ only by parameter types.
 */
package com.google.android.gms.maps.a;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.af;
import com.google.android.gms.internal.bk;
import com.google.android.gms.internal.bq;
import com.google.android.gms.internal.bt;
import com.google.android.gms.internal.by;
import com.google.android.gms.internal.cg;
import com.google.android.gms.internal.cj;
import com.google.android.gms.internal.cm;
import com.google.android.gms.internal.cp;
import com.google.android.gms.internal.cs;
import com.google.android.gms.internal.db;
import com.google.android.gms.internal.de;
import com.google.android.gms.internal.dh;
import com.google.android.gms.internal.dk;
import com.google.android.gms.internal.dn;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

/* Binder interface of the map backend. */
public interface d extends IInterface {
    db a(CircleOptions options) throws RemoteException;

    de a(GroundOverlayOptions options) throws RemoteException;

    dh a(MarkerOptions options) throws RemoteException;

    dk a(PolygonOptions options) throws RemoteException;

    dn a(TileOverlayOptions options) throws RemoteException;

    /**
     * Only this a overload takes no argument; it returns a CameraPosition, while the options
     * overloads above return the types for what they receive.
     */
    CameraPosition a() throws RemoteException;

    com.google.android.gms.maps.model.a.a_2 a(PolylineOptions options) throws RemoteException;

    void a(int value) throws RemoteException;

    void a(af objectWrapper) throws RemoteException;

    /**
     * Three overloads take an af: one with it alone, one with a bk, and this one with an int and a
     * bk. The argument list chooses between them at compile time.
     */
    void a(af objectWrapper, int duration, bk callback) throws RemoteException;

    void a(af objectWrapper, bk callback) throws RemoteException;

    void a(bq listener) throws RemoteException;

    void a(bt listener) throws RemoteException;

    void a(by listener) throws RemoteException;

    void a(cg listener) throws RemoteException;

    void a(cj listener) throws RemoteException;

    void a(cm listener) throws RemoteException;

    void a(cp listener) throws RemoteException;

    void a(cs listener) throws RemoteException;

    void a(g adapter) throws RemoteException;

    void a(boolean enabled) throws RemoteException;

    float b() throws RemoteException;

    void b(af objectWrapper) throws RemoteException;

    /**
     * a(boolean), b(boolean) and c(boolean) are distinct calls, and only b returns a value.
     */
    boolean b(boolean enabled) throws RemoteException;

    float c() throws RemoteException;

    void c(boolean enabled) throws RemoteException;

    void d() throws RemoteException;

    void e() throws RemoteException;

    int f() throws RemoteException;

    boolean g() throws RemoteException;

    boolean h() throws RemoteException;

    boolean i() throws RemoteException;

    Location j() throws RemoteException;

    s k() throws RemoteException;

    p l() throws RemoteException;

    af m() throws RemoteException;
}
