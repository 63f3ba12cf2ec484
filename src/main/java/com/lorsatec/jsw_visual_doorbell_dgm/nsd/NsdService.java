/*
 * Holds an immutable record of a network service: name, type, host address text, host name, port
 * and InetAddress. It can be built from an Android NsdServiceInfo, from explicit values, or from a
 * Parcel. As a Parcelable it can be passed in Intents or Bundles. writeToParcel and the Parcel
 * constructor must keep the same field order. Equality and hashing cover the four strings and the
 * port but not host.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.nsd;

import android.net.nsd.NsdServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

/**
 * 发现的服务信息
 */
public class NsdService implements Parcelable
{

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * would misassign every later field.
     */
    protected NsdService(Parcel in)
    {
        name = in.readString();
        type = in.readString();
        hostIp = in.readString();
        hostName = in.readString();
        port = in.readInt();
        // InetAddress is Serializable, so the host crosses the parcel as a serialized object and
        // may be null.
        host = (InetAddress)in.readSerializable();
    }

    public NsdService(NsdServiceInfo nsdServiceInfo)
    {
        this.name = nsdServiceInfo.getServiceName();
        this.type = nsdServiceInfo.getServiceType();
        // When the info has no host, both hostIp and hostName stay null while port is copied as
        // is.
        this.hostIp = null == nsdServiceInfo.getHost() ? null : nsdServiceInfo.getHost().getHostAddress();
        // InetAddress.getHostName may perform a reverse name lookup, which can block the calling
        // thread.
        this.hostName = null == nsdServiceInfo.getHost() ? null : nsdServiceInfo.getHost().getHostName();
        this.port = nsdServiceInfo.getPort();
        host = nsdServiceInfo.getHost();
    }

    /**
     * 服务名
     */
    private final String name;
    /**
     * 服务类型
     */
    private final String type;
    /**
     * 主机IP
     */
    private final String hostIp;
    /**
     * 主机名
     */
    private final String hostName;
    /**
     * 端口号
     */
    private final int port;
    /**
     * 服务主机
     */
    private final InetAddress host;


    public NsdService(String name, String type, String hostIp, String hostName, int port, InetAddress host)
    {
        this.name = name;
        this.type = type;
        this.hostIp = hostIp;
        this.hostName = hostName;
        this.port = port;
        this.host = host;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getHostIp()
    {
        return hostIp;
    }

    public String getHostName()
    {
        return hostName;
    }

    public int getPort()
    {
        return port;
    }

    public InetAddress getHost()
    {
        return host;
    }

    @Override
    public String toString()
    {
        return "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", hostIp='" + hostIp + '\'' +
                ", hostName='" + hostName + '\'' +
                ", port=" + port;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        NsdService that = (NsdService)o;

        // host is not compared, so two services that differ only in their InetAddress count as
        // equal.
        if (port != that.port)
        {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null)
        {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null)
        {
            return false;
        }
        if (hostIp != null ? !hostIp.equals(that.hostIp) : that.hostIp != null)
        {
            return false;
        }
        return hostName != null ? hostName.equals(that.hostName) : that.hostName == null;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, with 0 for null. For all-null strings and port 80, each
        // step yields 0 until the last: 31*0+80 = 80.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (hostIp != null ? hostIp.hashCode() : 0);
        result = 31 * result + (hostName != null ? hostName.hashCode() : 0);
        result = 31 * result + port;
        return result;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(hostIp);
        dest.writeString(hostName);
        dest.writeInt(port);
        // The write order name, type, hostIp, hostName, port, host must match the Parcel
        // constructor.
        dest.writeSerializable(host);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<NsdService> CREATOR = new Creator<NsdService>()
    {
        @Override
        public NsdService createFromParcel(Parcel in)
        {
            return new NsdService(in);
        }

        @Override
        public NsdService[] newArray(int size)
        {
            return new NsdService[size];
        }
    };
}
